/*
 * Keeps one shared instance that reads whole text files and writes text lines or raw bytes to
 * paths. It can keep the File, writer or stream for each path open in Hashtables between calls.
 * Stored writes (isStore true) cache the handle, so later writes to the same path go through it,
 * and the caller must later call flush or close(src) to push and release it. Plain writes open,
 * write, flush and close in one call. Each write returns an int status code instead of throwing.
 */
package com.cyrenex.android.common.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * @Description 文件操作辅助工具类
 */
public class FileUtil {

	/**
	 * write returns only SUCCESS, NOTFILE or WRITEERROR; deleteFile returns SUCCESS, NOTFILE,
	 * DELETEFAIL or INPUTEMPTY.
	 */
	public static final int SUCCESS = 0,NOTFILE=1,WRITEERROR=2,DELETEFAIL=3,INPUTEMPTY = 4;
	private boolean moveBigFile =false;
	/**
	 * 1024*1024*150 = 157,286,400 bytes, and the l suffix makes the product a long. In this file
	 * it is read and changed only through getSize and setSize.
	 */
	private long size = 1024*1024*150l;
	/**
	 * Every cache is keyed by the path string exactly as passed, so two spellings of one file get
	 * separate entries. Hashtable locks each single call but not a sequence of calls.
	 */
	private Map<String, File> fileMap;
	private Map<String, BufferedWriter> writerMap ;
	private Map<String, BufferedOutputStream> outputStreamMap ;
	private Map<String ,Integer> countMap;
	
	private static  FileUtil fileUtil = null;
	/**
	 * Lazily builds the shared instance. close(src) can set it back to null, and the next call
	 * then builds a new instance with empty maps.
	 */
	public static FileUtil getIntance(){
		if(fileUtil == null) {
			synchronized (FileUtil.class) {
				if(fileUtil == null)
					fileUtil = new FileUtil();
			}
		}
		
		return fileUtil;
	}
	private  FileUtil(){
		fileMap = new Hashtable<String, File>();
		writerMap = new Hashtable<String, BufferedWriter>();
		outputStreamMap= new Hashtable<String, BufferedOutputStream>();
		countMap = new Hashtable<String, Integer>();
	}
	
	/**
	 * 读取文件内容
	 */
	public String getFileContent(String src) {
		File file = new File(src);
		if (!file.exists()) {
			// A missing path gives null, as does a read error below, so null does not tell the two
			// apart.
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try{
				while (true) {
					String temp = reader.readLine();
					if (temp == null)
						break;
					buffer.append(temp);
					buffer.append("\n");
				}
				// Every line gets a trailing newline and the last one is cut off, so lines a and b
				// give "a\nb". An empty file gives "", and a file holding one empty line keeps its
				// lone "\n" because of the length > 1 check.
				return buffer.length() > 1 ? buffer.substring(0,
						buffer.length() - 1) : buffer.toString();
			}catch(IOException e){
				Ulog.e(e.getMessage());
			}finally{
				try {
					reader.close();
				} catch (IOException e) {
					Ulog.e(e.getMessage());
				}
			}
		} catch (FileNotFoundException e) {
			Ulog.e(e.getMessage());
		}

		return null;
	}
	
	/**
	 *  写文件，在数据保存在本地
	 */
	public int write(String src, String msg, boolean append) {
		return write(src, msg, false, true,append);
	}
	
	/**
	 * 写文件，并且保留文件状态
	 */
	public int writeAndStoreFile(String src, String msg, boolean append) {
		// The text writer stays open in writerMap, so the data may sit in its buffer until flush
		// or close(src).
		return write(src, msg,true, true,append);
	}
	
	/**
	 * 直接写文件，保留文件状态
	 */
	public int writeAndStoreFileBin(String src, String msg, boolean append) {
		// Writes msg.getBytes() in the platform default charset, with no newline, through a
		// BufferedOutputStream cached for the path.
		return write(src, msg,true, false,append);
	}
	
	private int write(String src, String msg, boolean isStore, boolean txt,boolean append) {
		try {
			File file = fileMap.get(src);
			
			if(file == null) {
				file = new File(src);
				
				if(isStore) {
					fileMap.put(src, file);
					
					// Set to 0 only when absent, so a value already given by counterSet survives
					// the first stored write.
					if(countMap.get(src) == null)
						countMap.put(src, 0);
				}
			}
			if(isStore) 
				moveBigFile(file);
			
			if (txt) {
				// The cached writer is looked up even when isStore is false, so a plain write to a
				// path that already has a stored writer reuses it, then closes and removes it.
				BufferedWriter writer = writerMap.get(src);
				
				if(writer == null) {
					try {
						// With append false the file is truncated when this writer opens. Later
						// calls reuse the cached writer and keep appending whatever their own
						// append flag says.
						writer = new BufferedWriter(new FileWriter(file,append));
						if(isStore)
							writerMap.put(src, writer);
					} catch (IOException e) {
						Ulog.e(e.getMessage());
						
						return WRITEERROR;
					}
				}
				
				if (writer != null) {
					try {
						writer.write(msg);
						writer.newLine();
					} catch (IOException e) {
						Ulog.e(e.getMessage());
						
						return WRITEERROR;
					}finally{
						// Non-stored writes flush and close here whether or not the write
						// succeeded.
						if(!isStore){
							try {
								writer.flush();
								writer.close();
								writerMap.remove(src);
							} catch (IOException e) {
								Ulog.e(e.getMessage());
							}
						}
					}
				} else
					return WRITEERROR;
			} else {
				BufferedOutputStream outputStream = outputStreamMap.get(src);
				
				if(outputStream == null) {
					try {
						// Failing to open maps to NOTFILE here, while the text branch reports an
						// open failure as WRITEERROR.
						outputStream = new BufferedOutputStream(new FileOutputStream(file,append));
						if(isStore)
							outputStreamMap.put(src,outputStream);
					} catch (FileNotFoundException e) {
						Ulog.e(e.getMessage());
						
						return NOTFILE;
					}
				}
				
				if (outputStream != null) {
					try {
						outputStream.write(msg.getBytes());
					} catch (IOException e) {
						Ulog.e(e.getMessage());
						
						return WRITEERROR;
					}finally{
						if(!isStore){
							// close(src) also closes and removes any cached text writer for the
							// same path, and may clear the shared instance.
							close(src);
						}
					}
				} else {
					return WRITEERROR;
				}
			}
			
			return SUCCESS;
		} catch(Exception e) {
			Ulog.e(e.getMessage());
		}
		
		return WRITEERROR;
	}
	
	public void flush() {
		try {
			// Each per-path flush touches both maps, so a path present in both is flushed in each
			// loop.
			for(String src : outputStreamMap.keySet()) {
				flush(src);	
			}
			
			for(String src : writerMap.keySet()) {
				flush(src);	
			}
		}catch(Exception e) {
			Ulog.e(e.getMessage());
		}
	}
	
	public void flush(String src) {
		try {
			
			if(StrUtil.isBlank(src))
				return;
			
			BufferedOutputStream outputStream = outputStreamMap.get(src);
			
			if(outputStream != null){
				try {
					outputStream.flush();
				} catch (IOException e) {
					Ulog.e(e.getMessage());
				}
			}
			
			BufferedWriter writer = writerMap.get(src);
			
			if(writer != null){
				try {
					writer.flush();
				} catch (IOException e) {
					Ulog.e(e.getMessage());
				}
			}
			
		}catch(Exception e) {
			Ulog.e(e.getMessage());
		}
	}
	
	public void counterSet(String src, int count) {
		try {
			if(StrUtil.isNotBlank(src)) {
				// Overwrites the count even for a path never written; blank paths are ignored.
				countMap.put(src, count);
			}
		}catch(Exception e) {
			Ulog.e(e.getMessage());
		}
	}
	
	public void close(String src) {
		try {
			if(TextUtils.isEmpty(src))
				return;
			
			// remove returns the cached entry, so closing and forgetting happen together, and a
			// second close on the same path does nothing.
			BufferedOutputStream outputStream = outputStreamMap.remove(src);
			
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					Ulog.e(e.getMessage());
				}
			}
			
			BufferedWriter writer = writerMap.remove(src);
			
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					Ulog.e(e.getMessage());
				}
			}	
			
			// Once no stream or writer is left, the static reference is cleared. Callers still
			// holding the old instance keep its fileMap and countMap, but getIntance returns a
			// fresh one.
			if(outputStreamMap == null && writerMap == null)
				fileUtil = null;
			else if(outputStreamMap.size() == 0 && writerMap.size() == 0) { 
				fileUtil = null;
			}
			
		}catch(Exception e) {
			Ulog.e(e.getMessage());
		}
	}
	
	/**
	 * 删除指定路径的文件
	 */
	public int deleteFile(String src) {
		
		// Checks run in order: empty input gives INPUTEMPTY, then a missing path gives NOTFILE,
		// then a false result from delete gives DELETEFAIL, for example for a non-empty directory.
		if (TextUtils.isEmpty(src))
			return INPUTEMPTY;

		File file = new File(src);
		
		if(!file.exists()) 
			return NOTFILE;

		if (!file.delete()) 
			return DELETEFAIL;

		return SUCCESS;
	}

	/**
	 * 当文件夹不存时创建
	 */
	public void mkdir(String file) {
		try {
			File f = new File(file);
			
			// mkdirs also creates missing parents, and its result is ignored.
			if(!f.exists())
				f.mkdirs();
			
		}catch(Exception e) {
			Ulog.e(e.getMessage());
		}
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	private boolean moveBigFile(File file) {
		//不需要备份
		if(!moveBigFile){
			return false;
		}
		return false;
	}
	
	/**
	 * Returns the live map, not a copy, so a caller's changes act on the cache itself.
	 */
	public Map<String, Integer> getCountMap() {
		return countMap;
	}
	public void setMoveBigFile(boolean moveBigFile) {
		this.moveBigFile = moveBigFile;
	}
	public Map<String, BufferedOutputStream> getOutputStreamMap() {
		return outputStreamMap;
	}

	public Map<String, BufferedWriter> getWriterMap() {
		return writerMap;
	}
	
}
