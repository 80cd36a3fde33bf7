/*
 * Holds a storage key paired with the local file uploaded under it.
 */
import java.io.File;

public class KeyFile {
	public String key;
	public File file;	
	
	public KeyFile(String key,File file){
		this.key=key;
		this.file=file;
	}
}
