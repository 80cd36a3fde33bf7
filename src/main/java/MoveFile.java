import java.io.File;

public class MoveFile {
	public static void main(String[] args) {
		File dirs = new File("E:\\BaiduNetdiskDownload\\conghua\\缩略图");
		
		// Flattens one level: files in each subfolder move up into dirs.
		for( File dir :dirs.listFiles()){
			for(File file:dir.listFiles()){
				file.renameTo(new File(dirs, file.getName()));
			}
		}
	}
}
