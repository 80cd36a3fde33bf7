/*
 * Uploads every file under a local folder to a cloud bucket, using parallel worker tasks. A
 * recursive walk packs files into groups of 100, each carrying a key made relative to webRoot.
 * Each group then becomes one task on a 19-thread pool. Tasks share static counters and a failure
 * list, guarded by synchronizing on Qiniu.class. The last task to finish either queues another
 * round for failed files or prints totals and exits. System properties read in main must be
 * applied before start, and the walk must finish before uploadInit and task submission.
 */
import com.google.gson.Gson;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.util.Auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Qiniu {
	static boolean enable = true; 
	static String accessKey = "YOUR_ACCESS_KEY";// accessKey
	static String secretKey = "YOUR_SECRET_KEY";// 密钥
	static String bucket = "birdseye";// 存储空间

	static String bucketPath = "";// bucket资源路径(最终路径 = bucketPath + "/" + 原路径)
	static String webRoot = "D:\\workspace"; // project根目录
	static String dirPath = "D:\\workspace\\map\\lby";// 本地文件夹

	static UploadManager uploadManager;
	static String upToken;

	/**
	 * Group currently being filled. recursion swaps in a new one each time fileCount reaches a
	 * multiple of groupCount.
	 */
	static List<KeyFile> nowKeyFiles = null;
	static List<List<KeyFile>> keyListGroup = new ArrayList<List<KeyFile>>(20);
	static int fileCount = 0;

	
	/**
	 * Tasks still running. A retry round starts from zero and drops below it, and the <=0 test
	 * still lets that round end the run.
	 */
	static int executorCount;
	static int success = 0;
	static List<KeyFile> failFileList = new ArrayList<KeyFile>();
	static long startTime;
	
	static ExecutorService executor;
	
	static int groupCount = 100;
	/**
	 * Files attempted across all tasks. Every 10000th attempt rebuilds the manager and token.
	 */
	static int count = 0;
	
	
	public static void main(String[] args) {
		// These locals shadow the static fields, so the assignments below qualify the fields with
		// Qiniu.
		String webRoot = System.getProperty("webRoot");
		String dirPath = System.getProperty("dirPath");
		String bucket = System.getProperty("bucket");
		String bucketPath = System.getProperty("bucketPath");
		System.out.println("webRoot=" + webRoot);
		System.out.println("dirPath=" + dirPath);
		System.out.println("bucketPath=" + bucketPath);
		// Blank or whitespace-only properties keep the defaults. Relative paths are made absolute,
		// so getKey can strip webRoot by length.
		if(webRoot!=null&&webRoot.trim().length()>0){
			Qiniu.webRoot = new File(webRoot).getAbsolutePath();
		}
		if(dirPath!=null&&dirPath.trim().length()>0){
			Qiniu.dirPath = new File(dirPath).getAbsolutePath();
		}
		if(bucket!=null&&bucket.trim().length()>0) Qiniu.bucket = bucket;
		if(bucketPath!=null&&bucketPath.trim().length()>0) Qiniu.bucketPath = bucketPath;
		System.out.println("当前web目录" + Qiniu.webRoot);
		System.out.println("当前上传文件夹" + Qiniu.dirPath);

		if(enable) start();
	}

	private static void start() {
			startTime = System.currentTimeMillis();
			// With more than 19 groups, the extra tasks wait in the pool's queue.
			executor = Executors.newFixedThreadPool(19);
		// 1.遍历所有文件
			File rootFile = new File(dirPath);
			if (!rootFile.exists()) {
				throw new RuntimeException("路径不存在：" + dirPath);
			}

			recursion(rootFile.listFiles());
			// Set before any task is submitted, so no task decrements against an incomplete count.
			executorCount = keyListGroup.size();
			uploadInit();
			for (final List<KeyFile> list : keyListGroup) {
				executor.execute(new Runnable() {
					public void run() {
						System.out
								.println(Thread.currentThread().getName() + " - 开始执行！");
						uploadFiles(list);
						System.out
								.println(Thread.currentThread().getName() + " - 执行完毕！");
					}
				});
			}
			
	}
	
	public static void recursion(File[] files) {
		for (File child : files) {
			if (child.isDirectory()) {
				recursion(child.listFiles());
			} else {
				// Opens a new group at 0, 100, 200 and so on. For example, 250 files yield groups
				// of 100, 100 and 50.
				if(fileCount%groupCount==0){
					nowKeyFiles = new ArrayList<KeyFile>(groupCount);
					keyListGroup.add(nowKeyFiles);
				}
				nowKeyFiles.add(new KeyFile(getKey(child.getAbsolutePath()), child));
				fileCount++;
			}
		}
	}

	public static String getKey(String path) {
		// Requires the path to lie under webRoot, and the +1 skips the separator. For example,
		// D:\workspace\map\lby\a.png becomes map/lby/a.png, or img/map/lby/a.png with bucketPath
		// "img".
		String key = path.substring(webRoot.length() + 1).replaceAll("\\\\", "/");
		 if (bucketPath.length() > 0) {
			 key = bucketPath + "/" + key;
		 }
		 return key;
	}


	
	public static void uploadInit(){
		//构造一个带指定Zone对象的配置类
		Configuration cfg = new Configuration(Region.huanan());
		uploadManager = new UploadManager(cfg);
		Auth auth = Auth.create(accessKey, secretKey);

		// All tasks share this token until the next rebuild.
		upToken = auth.uploadToken(bucket);
	}

    public static void uploadFiles(List<KeyFile> files) {
        //调用put方法上传
        int succ = 0;
        for (KeyFile kFile : files) {
			try {
				FileInputStream inputStream = new FileInputStream(kFile.file);
				try {
		            Response res = uploadManager.put(inputStream, kFile.key, upToken, null, null);
		            // The JSON response body is parsed only to print the key the bucket stored.
		            DefaultPutRet putRet = new Gson().fromJson(res.bodyString(), DefaultPutRet.class);
		            
		            System.out.println(Thread.currentThread().getName() + " : "+putRet.key);
		            succ+=1;
		        } catch (QiniuException ex) {
		            // The response may be null when no reply arrived. Reading its body can throw
		            // again, which the inner catch handles.
		            Response r = ex.response;
		            try {
		            	// The failure list is shared by all tasks, and cut replaces it, so every
		            	// access takes the class lock.
		            	synchronized(Qiniu.class){
		            		failFileList.add(kFile);
		            	}
		            	if (r != null) {
		            		System.err.println(r.toString());
		            		System.err.println(r.bodyString());
		            	} else {
		            		ex.printStackTrace();
		            	}
		            } catch (QiniuException ex2) {
		            	ex2.printStackTrace();
		            }
		        }
			} catch (FileNotFoundException e) {
				synchronized(Qiniu.class){
					failFileList.add(kFile);
				}
				e.printStackTrace();
			}
			
			// Counted whether or not the upload succeeded.
			synchronized(Qiniu.class){
				count++;
				if(count%10000==0){
					uploadInit();
				}
			}
		}
        synchronized(Qiniu.class){
        	success+=succ;
        	executorCount--;
        	System.out.println("executorCount:"+executorCount);
        	if(executorCount<=0){
        		if(failFileList.size()>0){ 
        			System.out.println("失败文件："+failFileList.size()+"个，重新上传中。。");
        			// The retry runs as a new task, so rounds don't pile up on one thread's stack.
        			final List<KeyFile> retry = cut();
        			executor.execute(new Runnable() {
        				public void run() {
        					uploadFiles(retry);
        				}
        			});
        		}else{
                	System.out.println("执行文件数量:"+fileCount);
                	System.out.println("成功文件数量:"+success);
                    System.out.println((System.currentTimeMillis() - startTime) / 1000);
                	// Stops the pool and ends the JVM once a round finishes with no failures.
                	executor.shutdownNow();
                	System.exit(0);
        		}
            }
        }
    }

	private static List<KeyFile> cut() {
		List<KeyFile> result = new ArrayList<KeyFile>(failFileList.size());
		for(KeyFile kFile:failFileList){
			result.add(kFile);
		}
		failFileList = new ArrayList<KeyFile>();
		return result;
	}
}
