import java.io.File;

public class MoveFile {
	public static void main(String[] args) {
		File dirs = new File("E:\\BaiduNetdiskDownload\\conghua\\缩略图");
		
		// Flattens one level: files in each subfolder move up into dirs.
		for( File dir :dirs.listFiles()){
			if(!dir.isDirectory()) continue;
			for(File file:dir.listFiles()){
				// A file of the same name up there is not written over; the file stays where it is.
				File target = new File(dirs, file.getName());
				if(target.exists() || !file.renameTo(target)){
					System.err.println("未移动：" + file);
				}
			}
		}
	}
}
