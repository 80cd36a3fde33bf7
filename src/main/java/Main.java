/*
 * Prints SQL update statements that give each tree row an image from the bucket's "slt2/" folder.
 * It lists object keys under that prefix, strips the prefix, and assigns names to row ids in
 * rotation.
 */
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.storage.model.FileListing;
import com.qiniu.util.Auth;

import java.util.ArrayList;
import java.util.List;

public class Main {
	static String accessKey = "YOUR_ACCESS_KEY";
	static String secretKey = "YOUR_SECRET_KEY";
	static String bucket = "sysuimars";
	static UploadManager uploadManager;
	static String upToken; 
	public static void main(String[] args) {
		printImageUpdates();
	}
	
	public static void printImageUpdates(){
		Auth auth = Auth.create(accessKey, secretKey);
		BucketManager bucketManager = new BucketManager(auth,new Configuration(Region.huanan()));
		List<String> list = new ArrayList<>();
		
		try {
			// Only the first page of up to 1000 keys under "slt2/" is read. There is no marker and
			// no further pages are fetched.
			FileListing fileListing = bucketManager.listFiles(bucket,"slt2/", "", 1000, "");
			for (FileInfo fileInfo : fileListing.items) {
				// Strips the 5-character "slt2/" prefix, so "slt2/a.jpg" becomes "a.jpg". The
				// prefix is added back when the SQL is printed.
				list.add(fileInfo.key.substring(5));
			}
		} catch (QiniuException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		System.out.println("sum is "+list.size());
		for(int i=4384;i<=8381;i++){
			// The modulo cycles through the names. With 1000 names, id 4384 gets index 384, and
			// ids 3998 apart share an image.
			String img = list.get(i%(list.size()));
			System.out.println("update lz_tree set img = '"+"slt2/"+img+"' where id="+i+";");
		}
	}
}
