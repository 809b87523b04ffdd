package com.ai.aif.csf.utils;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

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
		InputStreamReader in = new InputStreamReader(new FileInputStream(file), "utf-8");
		BufferedReader bufIn = new BufferedReader(in);
		// 内存流, 作为临时流
		CharArrayWriter tempStream = new CharArrayWriter();
		// 替换
		String line = null;
		// The whole file is read into memory first because the FileOutputStream below empties the
		// file when it opens it. Afterwards every line, including the last, ends with the platform
		// line separator. Reading and writing both use utf-8, the encoding BuildXml writes.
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
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
		// 将内存中的流 写入 文件
		tempStream.writeTo(out);
		out.close();
	}
}
