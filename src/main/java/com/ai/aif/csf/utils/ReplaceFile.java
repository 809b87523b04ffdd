package com.ai.aif.csf.utils;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 替换模版文件中的指定字符
 * File: ReplaceFile.java
 */
public class ReplaceFile {
    /**
     * 替换csf.xml文件中的指定字符
     * @param path 文件路径
     * @throws IOException 读写文件失败
     */
	public void replaceXmlContent(String path) throws IOException {
		File file = new File(path);
		FileReader in = new FileReader(file);
		BufferedReader bufIn = new BufferedReader(in);
		// 内存流, 作为临时流
		CharArrayWriter tempStream = new CharArrayWriter();
		// 替换
		String line = null;
		// The whole file is read into memory first because the FileWriter below empties the file
		// when it opens it. Afterwards every line, including the last, ends with the platform line
		// separator. Reading and writing both use the default charset.
		while ((line = bufIn.readLine()) != null) {
			// 替换每行中, 符合条件的字符串

			if (line.indexOf("NameServer--zk") != -1) {
				// replaceAll takes a regex. These patterns contain no special characters, so they
				// match literally.
				line = line.replaceAll("NameServer--zk","NameServer:zk");
			}
			if (line.indexOf("Protocol--restful") != -1) {
				line = line.replaceAll("Protocol--restful","Protocol:restful");
			}
			if (line.indexOf("Custom--local") != -1) {
				line = line.replaceAll("Custom--local","Custom:local");
			}
			if (line.indexOf("Custom--remote") != -1) {
				line = line.replaceAll("Custom--remote","Custom:remote");
			}
			if (line.indexOf("Discover--appframe") != -1) {
				line = line.replaceAll("Discover--appframe","Discover:appframe");
			}
			
			if (line.indexOf("Registry--zk") != -1) {
				line = line.replaceAll("Registry--zk","Registry:zk");
			}

			// 内存输出流
			tempStream.write(line);
			// 添加换行符
			tempStream.append(System.getProperty("line.separator"));
		}

		// 关闭 输入流
		bufIn.close();
		FileWriter out = new FileWriter(file);
		// 将内存中的流 写入 文件
		tempStream.writeTo(out);
		out.close();
	}
}
