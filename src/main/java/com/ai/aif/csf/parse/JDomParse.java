/*
 * Reads an XML configuration file with JDOM and flattens it into one string-to-string map. Each
 * root child named Category is handled in three passes: its Item children, then its ChildCategory
 * groups, then its Configuration blocks. All passes write into the same map, so a later entry with
 * an equal key replaces an earlier one. Once the builder is configured, any exception is logged
 * and the entries gathered so far are returned, so callers may get a partial or empty map instead
 * of an error.
 */
package com.ai.aif.csf.parse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * 使用JDom解析csf.xml配置
 * File: JDomParse.java
 */
public class JDomParse {

	private static final transient Log log = LogFactory.getLog(JDomParse.class);
	
	/**
	 * The result is never null; a missing file or malformed XML yields only what was collected
	 * before the failure.
	 */
	public  Map  JDomParse(String path) {
		
		Map<String,String> map = new HashMap<String,String>();
		// Passing false turns off DTD validation. The three features below keep external entities
		// and external DTDs from being loaded while parsing.
		SAXBuilder bSAX = new SAXBuilder(false);
		// 禁止加载外部实体和外部DTD
		bSAX.setFeature("http://xml.org/sax/features/external-general-entities", false);
		bSAX.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		bSAX.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			Document docJDOM = bSAX.build(new File(path));
			Element root = docJDOM.getRootElement();
			log.info("csf.xml根节点："+root.getName());
			List category = root.getChildren("Category");
			for (int i = 0; i < category.size(); i++) {
				Element elment=(Element) category.get(i);
				log.info("Category的name值："+elment.getAttributeValue("name"));
				List item = elment.getChildren("Item");
				List childCategory = elment.getChildren("ChildCategory");
				List Configuration = elment.getChildren("Configuration");
				//处理Category子节点Item
				for (int j = 0; j < item.size(); j++) {
					String name = ((Element) item.get(j))
							.getAttributeValue("name");
					// A missing value child becomes a single space rather than null, so every
					// stored Item value is non-null.
					String value = ((Element) item.get(j)).getChildTextTrim("value")==null?" ":((Element) item.get(j)).getChildTextTrim("value");
	
					// Items with these four names are skipped and never reach the map.
					if("csf.retry.policy".equalsIgnoreCase(name)
							||"csf.client.log.collection.extend".equalsIgnoreCase(name)
							||"csf.need.upload.connection.num".equalsIgnoreCase(name)
							||"app.mapping".equalsIgnoreCase(name)){ //排除特殊属性
						
					}else{
						map.put(name, value);
					}			
				}
				
				//处理Category子节点ChildCategory
				for (int k = 0; k < childCategory.size(); k++) {
					
					String name = ((Element) childCategory.get(k)).getAttributeValue("name");
					log.info("ChildCategory的name值:"+name);
					// The whole circuitbreak group is skipped, together with all its items.
					if("client.circuitbreak".equalsIgnoreCase(name)){//熔断配置项目被排除
					}else if("client.warmup".equals(name)){
						
						List itemSub = ((Element) childCategory.get(k)).getChildren("Item");
						//有些Item下层还有Item  添加前缀区分client 和server
						for(int m =0;m<itemSub.size();m++){
							String itemName = ((Element)itemSub.get(m)).getAttributeValue("name");
							String value =  ((Element)itemSub.get(m)).getChildTextTrim("value")==null?" ":((Element)itemSub.get(m)).getChildTextTrim("value");
							// The prefix keeps client and server warmup items apart: an Item
							// "timeout" under client.warmup is stored as "client.timeout", while
							// under server.warmup it becomes "server.timeout".
							map.put("client."+itemName, value);					
						}
						
					}else if("server.warmup".equals(name)){
						List itemSub = ((Element) childCategory.get(k)).getChildren("Item");
						//有些Item下层还有Item  添加前缀区分client 和server
						for(int m =0;m<itemSub.size();m++){
							String itemName = ((Element)itemSub.get(m)).getAttributeValue("name");
							String value =  ((Element)itemSub.get(m)).getChildTextTrim("value")==null?" ":((Element)itemSub.get(m)).getChildTextTrim("value");
							map.put("server."+itemName, value);						
						}
						
					}else if("server.threadpool".equals(name)){
						
						List itemSub = ((Element) childCategory.get(k)).getChildren("Item");
						//有些Item下层还有Item  不支持
						for(int m =0;m<itemSub.size();m++){
							String itemName = ((Element)itemSub.get(m)).getAttributeValue("name");
							// Only this group defaults a missing value to "1000" instead of a
							// space. Its items are stored without a prefix, so they can overwrite
							// top-level Item entries with the same name.
							String value =  ((Element)itemSub.get(m)).getChildTextTrim("value")==null?"1000":((Element)itemSub.get(m)).getChildTextTrim("value");
							map.put(itemName, value);						
						}
						
					}else{
						//其他有些Item下层还有Item  不支持
						List itemSub = ((Element) childCategory.get(k)).getChildren("Item");
						for(int m =0;m<itemSub.size();m++){
							String itemName = ((Element)itemSub.get(m)).getAttributeValue("name");
							String value =  ((Element)itemSub.get(m)).getChildTextTrim("value")==null?" ":((Element)itemSub.get(m)).getChildTextTrim("value");
							map.put(itemName, value);						
						}
					}
				}
				//处理Category子节点Configuration
				for(int m =0;m<Configuration.size();m++){
					
					List element = ((Element)Configuration.get(m)).getChildren("Element");//注意元素名称是Element
					String name = ((Element)Configuration.get(m)).getAttributeValue("name");
					// Both this key and "selectImpl" are fixed, so when there are several
					// Configuration blocks only the last one's values remain. selectImpl is stored
					// as read and may be null.
					map.put("server.threadPools", name);
					log.info("Configuration的name值:"+name);
					String selectImpl = ((Element)Configuration.get(m)).getAttributeValue("selectImpl");
					log.info("Configuration的selectImpl值:"+selectImpl);
					map.put("selectImpl",selectImpl);
					for(int m1 = 0;m1<element.size();m1++){
					    //"pool-"加ElementName作为key存放在map中，expression属性值为value存放在map中
						String ElementName = ((Element)element.get(m1)).getAttributeValue("name");
						String ElementExpression = ((Element)element.get(m1)).getAttributeValue("expression");
						// For example, Element name "p1" with expression "x" gives "pool-p1" ->
						// "x", and its Property "size" with value "10" gives "p1-size" -> "10".
						String keyPool = "pool-"+ElementName;
						map.put(keyPool, ElementExpression);
						List elementProperty = ((Element)element.get(m1)).getChildren("Property");
						for(int m2 =0;m2<elementProperty.size();m2++){
							 String PropertyName = ((Element)elementProperty.get(m2)).getAttributeValue("name");
							 String PropertyValue = ((Element)elementProperty.get(m2)).getAttributeValue("value")==null?" ":((Element)elementProperty.get(m2)).getAttributeValue("value");                      
                             //key值为ElementName-Property的name属性值
							 String key = ElementName+"-"+PropertyName;
							 map.put(key, PropertyValue);
						}
					}
				}
			}
		} catch (Exception e) {
			// The exception is not rethrown; the map returned below holds whatever was put before
			// the failure.
			log.error("解析文件失败:{}"+e.getMessage());
		}
		return map;
	}
}
