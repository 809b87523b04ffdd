/*
 * Turns the flat key/value settings that JDomParse reads from an input file into a nested Csf XML
 * tree with Common, Server and Client sections, then writes it to buildPath. BuildXml first groups
 * pool-related keys into one property map per pool. It then builds each section in a fixed order,
 * filling every Item from a map key or a hard-coded default. The ThreadPool section takes one of
 * two shapes, depending on whether selectImpl and server.threadPools are both present. FormatXML
 * supplies the layout used when the finished document is serialized.
 */
package com.ai.aif.csf.build;

import com.ai.aif.csf.parse.JDomParse;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JDomBuildXML {
	
	/**
	 * Used only to report a failed write at the end of BuildXml.
	 */
	private static final transient Log log = LogFactory.getLog(JDomBuildXML.class);
	
	/**
	 * Builds a new Format on each call: compact output with a two-space indent re-added, a utf-8
	 * encoding declaration, and whitespace-only text trimmed away.
	 */
	public static Format FormatXML() {
		Format format = Format.getCompactFormat(); 
		format.setEncoding("utf-8");
		format.setIndent("  ");
		format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
		return format;
	}

	/**
	 * Each input key is looked up directly in the parsed map, and an absent key falls back to the
	 * literal default written next to it. The exceptions are centers, ParamMapping and the pool
	 * expression, which have no default. The method returns nothing. A write failure is logged and
	 * not rethrown, so the caller carries on either way.
	 */
	public void BuildXml(String parsePath,String buildPath) {
		
		Map<String, String> map = new JDomParse().JDomParse(parsePath);//map存储csf.xml所有内容
		// Pools are keyed 1..count in the order the HashMap iterates, so the Pool order in the
		// output follows that iteration order rather than the order in the input file.
		Map<Integer, List<Map<String, String>>> pools = new HashMap<>();//map存储所有线程池
		// Serves as both the pool key and the upper bound of the later loop that emits Pool
		// elements.
		int count=0;//线程池计数器(标记线程池个数)
		
		 for (Entry<String, String> entry : map.entrySet()) {
			 Map<String, String> pool = new HashMap<>();
			 List<Map<String, String>> list = new ArrayList<>();
		     String key = entry.getKey();
		     // Every key starting with "pool-" starts a pool. The name is the rest of the key,
		     // e.g. "pool-order" gives "order", and the key's value becomes the pool expression.
		     if(key.startsWith("pool-")){//进入if判断,处理线程池逻辑
		    	 // Incremented before use, so the first pool is stored under 1, matching the later
		    	 // loop that starts at i=1.
		    	 count++;
		         String poolName = key.substring("pool-".length());//线程池名
		         String poolExpression = entry.getValue();//线程池扫描字段
		         //逐个加载线程池参数设置
		         for (Entry<String, String> entry2 : map.entrySet()) {
	        		 // This nested scan reads the whole map once for every pool, so the cost grows
	        		 // with the number of pools times the number of keys.
	        		 String key2 = entry2.getKey();
			         // Only keys starting with the pool name and a dash contribute. The property
			         // name is the rest of the key, e.g. "order-metrics.enabled" gives
			         // "metrics.enabled".
			         if(key2.startsWith(poolName+"-")){
	        			String propertyName = key2.substring(poolName.length() + 1);//线程池参数名
	        			String propertyValue = entry2.getValue();//线程池参数值
			         	pool.put(propertyName, propertyValue);
		        	 }
		         }
		         //一个线程池实例
		         pool.put("poolName", poolName);
		         // These two puts run after the property scan, so they win over any property that
		         // happens to be named poolName or poolExpression.
		         pool.put("poolExpression", poolExpression);
		         list.add(pool);
		         // Every list holds exactly one map, because a fresh list is created on each pass
		         // of the outer loop.
		         pools.put(count, list);//线程池实例存入线程池中
		     }
		 }

		// Children are appended in the order they are added below, which fixes the section order
		// in the output: Common, then Server, then Client.
		Element root = new Element("Csf");
		Document document = new Document(root);
		
		Element element_Common = new Element("Common");
		/**ProcInfo节点 begin**/
		Element common_ProcInfo = new Element("ProcInfo");//构建ProcInfo节点
		Element procInfo_centers = new Element("centers");//构建ProcInfo--Centers节点
		Element procInfo_center = new Element("center");//构建ProcInfo--Center节点
		// Adds the raw value of csf.integrated.centers as text, with no default supplied.
		procInfo_center.addContent(map.get("csf.integrated.centers"));
		procInfo_centers.addContent(procInfo_center);
		common_ProcInfo.addContent(procInfo_centers);
		Element procInfo_tenant = new Element("tenant");//构建ProcInfo--Tenant节点
		// The tenant text is the fixed word centers, not a value taken from the map.
		procInfo_tenant.addContent("centers");
		common_ProcInfo.addContent(procInfo_tenant);
		element_Common.addContent(common_ProcInfo);
		/**ProcInfo节点 end**/
		/**NameServer节点 begin**/
		Element common_NameServer_zk = new Element("NameServer--zk");//构建NameServer--zk节点
		// Only server.list, session.timeout and the three zk.acl items come from the map;
		// connection.timeout, retry.times and retry.sleep.ms are always written with fixed values.
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "server.list").setAttribute("value", map.get("zk.server.list")));//构建NameServer--Item--server.list节点
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "connection.timeout").setAttribute("value", "40000"));//构建NameServer--Item--connection.timeout节点
		// The map is consulted twice: once for the null test and once for the value. For example,
		// an absent zk.session.timeout gives value="40000".
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "session.timeout").setAttribute("value", map.get("zk.session.timeout") == null ? "40000" : map.get("zk.session.timeout")));//构建NameServer--Item--session.timeout节点
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "retry.times").setAttribute("value", "5"));//构建NameServer--Item--retry.times节点
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "retry.sleep.ms").setAttribute("value", "1000"));//构建NameServer--Item--retry.sleep.ms节点
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "zk.acl.auth").setAttribute("value", map.get("zk.acl.auth") == null ? "false" : map.get("zk.acl.auth")));//构建NameServer--Item--zk.acl.auth节点
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "zk.acl.username").setAttribute("value", map.get("zk.acl.username") == null ? "" : map.get("zk.acl.username")));//构建NameServer--Item--zk.acl.username节点
		common_NameServer_zk.addContent(
				new Element("Item").setAttribute("name", "zk.acl.password").setAttribute("value", map.get("zk.acl.password") == null ? "" : map.get("zk.acl.password")));//构建NameServer--Item--zk.acl.password节点
		element_Common.addContent(common_NameServer_zk);
		/**NameServer节点 end**/
		Element common_Monitor = new Element("Monitor");//构建Monitor节点
		/**Monitor节点 begin**/
		common_Monitor.addContent(
				new Element("Item").setAttribute("name", "turn.on.monitor").setAttribute("value", map.get("turn.on.monitor") == null ? "false" : map.get("turn.on.monitor")));//构建Monitor--Item--turn.on.monitor节点
		common_Monitor.addContent(
				new Element("Item").setAttribute("name", "data.stream.internal").setAttribute("value", "5000"));//构建Monitor--Item--data.stream.internal节点
		element_Common.addContent(common_Monitor);
		/**Monitor节点 end**/
		root.addContent(element_Common);
		
		Element element_Server = new Element("Server");
		/**Protocol--restful节点 begin**/
		Element server_Protocol = new Element("Protocol--restful");//构建Protocol--restful节点
		// Adding an empty string gives the element a text child, so it is written with an open and
		// a close tag rather than as a self-closing tag.
		server_Protocol.addContent("");
		element_Server.addContent(server_Protocol);
		/**Protocol--restful节点 end**/
		/**Warm节点 begin**/
		Element server_Warm = new Element("Warm");//构建Warm节点
		server_Warm.addContent(
				new Element("Item").setAttribute("name", "warm.interceptor").setAttribute("value",  map.get("server.warm.interceptor") == null ? "" : map.get("server.warm.interceptor")));//构建Warm--Item--warm.interceptor节点
		server_Warm.addContent(
				new Element("Item").setAttribute("name", "warm.upper").setAttribute("value", map.get("server.warm.upper") == null ? "" : map.get("server.warm.upper")));//构建Warm--Item--warm.upper节点
		element_Server.addContent(server_Warm);
		/**Warm节点 end**/
		/**SafeShutdown节点 begin**/
		Element server_SafeShutdown = new Element("SafeShutdown");//构建SafeShutdown节点
		server_SafeShutdown.addContent(
				new Element("Item").setAttribute("name", "timeout").setAttribute("value", map.get("safe.shutdown.timeout") == null ? "5000" : map.get("safe.shutdown.timeout")));//构建SafeShutdown--Item--timeout节点
		server_SafeShutdown.addContent(
				new Element("Item").setAttribute("name", "custom").setAttribute("value", map.get("safe.shutdown.custom") == null ? "" : map.get("safe.shutdown.custom")));//构建SafeShutdown--Item--custom节点
		element_Server.addContent(server_SafeShutdown);
		/**SafeShutdown节点 end**/
		if (map.get("server.threadPools") != null && map.get("selectImpl") != null) {
			/**ThreadPool节点--新字段 begin**/
			Element server_ThreadPool = new Element("ThreadPool").setAttribute("selectImpl",map.get("selectImpl"));//构建ThreadPool节点--新字段设置
			Element threadPool_pools = new Element("Pools");//构建ThreadPool--Pools节点
			// Walks the pools in key order 1..count. If no pool- keys exist, Pools is written with
			// no children.
			for(int i=1;i<=count;i++){
				String poolName = "";
	        	String poolExpression = "";
	        	// These defaults apply per pool and are reset on each pass, so one pool's settings
	        	// never carry over to the next.
	        	String corePoolSize = "16";
	        	String maximumPoolSize = "20";
	        	String queueSize = "100";
	        	String enabled = "true";
	        	String seconds = "10";
				List<Map<String, String>> poolList = pools.get(i);
				// Each list holds one map, so this loop runs once. For example, pool-order=com.x.*
				// plus order-corePoolSize=32 gives name order, expression com.x.*, corePoolSize 32
				// and the defaults 20, 100, true and 10 for the rest.
				for(int n=0;n<poolList.size();n++){
					Map<String, String> poolMap = poolList.get(n);
					poolName = poolMap.get("poolName") == null ? poolName : poolMap.get("poolName");
	        		poolExpression = poolMap.get("poolExpression")== null ? poolExpression : poolMap.get("poolExpression");
	        		corePoolSize = poolMap.get("corePoolSize")== null ? corePoolSize : poolMap.get("corePoolSize");
	        		maximumPoolSize = poolMap.get("maximumPoolSize")== null ? maximumPoolSize : poolMap.get("maximumPoolSize");
	        		queueSize = poolMap.get("queueSize")== null ? queueSize : poolMap.get("queueSize");
	        		enabled = poolMap.get("metrics.enabled")== null ? enabled : poolMap.get("metrics.enabled");
	        		seconds = poolMap.get("metrics.window.seconds")== null ? seconds : poolMap.get("metrics.window.seconds");
	        	}
	        	// Every Pool always gets the same five Property children in a fixed order, whether
	        	// or not the input set them.
	        	threadPool_pools.addContent(new Element("Pool").setAttribute("name", poolName).setAttribute("expression", poolExpression)
	        						.addContent(new Element("Property").setAttribute("name", "corePoolSize").setAttribute("value", corePoolSize))
	        						.addContent(new Element("Property").setAttribute("name", "maximumPoolSize").setAttribute("value", maximumPoolSize))
	        						.addContent(new Element("Property").setAttribute("name", "queueSize").setAttribute("value", queueSize))
	        						.addContent(new Element("Property").setAttribute("name", "metrics.enabled").setAttribute("value", enabled))
	        						.addContent(new Element("Property").setAttribute("name", "metrics.window.seconds").setAttribute("value", seconds)));
			}
			server_ThreadPool.addContent(threadPool_pools);
			element_Server.addContent(server_ThreadPool);
			/**ThreadPool节点--新字段 end**/
		}else{
			/**ThreadPool节点--老字段 begin**/
			Element server_ThreadPool = new Element("ThreadPool");//构建ThreadPool节点--老字段设置
			server_ThreadPool.addContent(new Element("threadNum").addContent(map.get("threadpool.thread.num") == null ? "16": map.get("threadpool.thread.num")))
							.addContent(new Element("queueSize").addContent(map.get("threadpool.queue.length") == null ? "1000" : map.get("threadpool.queue.length")));//构建ThreadPool--threadNum节点--老字段,构建ThreadPool--queueSize节点--老字段
			element_Server.addContent(server_ThreadPool);
			/**ThreadPool节点--老字段 end**/
		}
		/**Control节点 begin**/
		Element server_Control = new Element("Control");//构建Control节点
		server_Control.addContent(
				new Element("Item").setAttribute("name", "default.timeout").setAttribute("value", map.get("csf.server.default.timeout") == null ? "" : map.get("csf.server.default.timeout")));//构建Control--Item--default.timeout节点
		server_Control.addContent(
				new Element("Item").setAttribute("name", "committing.wait.timeout").setAttribute("value", "8000"));//构建Control--Item--committing.wait.timeout节点
		server_Control.addContent(
				new Element("Item").setAttribute("name", "csf.no.wrapper.exceptions").setAttribute("value", map.get("csf.no.wrapper.exceptions") == null ? "" : map.get("csf.no.wrapper.exceptions")));//构建Control--Item--csf.no.wrapper.exceptions节点
		element_Server.addContent(server_Control);
		/**Control节点 end**/
		/**Filter节点 begin**/
		Element server_Filter = new Element("Filter");//构建Filter节点
		// ParamMapping is always written, and its impl text is the raw csf.params.mapping.filter
		// value.
		server_Filter.addContent(new Element("ParamMapping").addContent(new Element("impl").addContent(map.get("csf.params.mapping.filter"))));//构建Filter--ParamMapping--impl节点
		//构建Filter--Custom节点--local
		if(map.get("csf.local.custom.filters") != null){
			// Written only when csf.local.custom.filters is present, with one impl child per
			// entry.
			Element custom_local = new Element("Custom--local");
			String str = map.get("csf.local.custom.filters");
		    // String.split drops trailing empty pieces but keeps inner ones, so "a;b;" gives two
		    // impl elements while "a;;b" gives three, the middle one empty.
		    String[] strs = str.split(";");
		    for (int i = 0; i < strs.length; i++) {
		    	custom_local.addContent(new Element("impl").addContent(strs[i]));
		    }
		    server_Filter.addContent(custom_local);
		}
		//构建Filter--Custom节点--remote
		if(map.get("csf.remote.custom.filters") != null){
			// Follows the same rules as the local block above, reading csf.remote.custom.filters
			// instead.
			Element custom_remote = new Element("Custom--remote");
		    String str = map.get("csf.remote.custom.filters");
		    //以;为分隔符拆分字符串创建string数组
		    String[] strs = str.split(";");
		    for (int i = 0; i < strs.length; i++) {
		    	custom_remote.addContent(new Element("impl").addContent(strs[i]));
		    }
		    server_Filter.addContent(custom_remote);
		}
		element_Server.addContent(server_Filter);
		/**Filter节点 end**/
		//构建Discover--appframe节点
		if(map.get("service.data.fetch.mode") != null){
			// Written only when service.data.fetch.mode is present, carrying that value unchanged.
			Element discover_appframe = new Element("Discover--appframe");//构建Discover--appframe节点
			discover_appframe.addContent(
					new Element("Item").setAttribute("name", "service.data.fetch.mode").setAttribute("value", map.get("service.data.fetch.mode")));//构建Discover--appframe--Item--自定义节点
			element_Server.addContent(discover_appframe);
		}
		/**Registry--zk节点--zk节点 begin**/
		Element registry_zk = new Element("Registry--zk");//构建Registry--zk--自定义节点
		// A fixed value that is written the same way whatever the input holds.
		registry_zk.addContent(new Element("Item").setAttribute("name", "app.common.args").setAttribute("value", "java.naming.factory.initial=com.bes.jndi.CtxFactory"));//构建Registry--zk--item--app.common.args--自定义节点
		element_Server.addContent(registry_zk);
		/**Registry--zk节点 end**/
		root.addContent(element_Server);
		
		Element element_Client = new Element("Client");
		/**Extention节点 begin**/
		Element client_Extention = new Element("Extention");//构建Extention--自定义节点
		// Unlike most Items, these three carry their value in a child value element instead of a
		// value attribute, and an absent key gives an empty element.
		client_Extention.addContent(
				new Element("Item").setAttribute("name", "serviceinfo.fetcher").addContent(new Element("value").addContent(map.get("csf.client.serviceinfo.fetcher") == null ? "" : map.get("csf.client.serviceinfo.fetcher"))));//构建Extention--Item--自定义节点
		client_Extention.addContent(
				new Element("Item").setAttribute("name", "exception.handler").addContent(new Element("value").addContent(map.get("csf.client.exception.handler") == null ? "" : map.get("csf.client.exception.handler"))));//构建Extention--Item--自定义节点
		client_Extention.addContent(
				new Element("Item").setAttribute("name", "client.extend").addContent(new Element("value").addContent(map.get("csf.client.extend") == null ? "" : map.get("csf.client.extend"))));//构建Extention--Item--自定义节点
		element_Client.addContent(client_Extention);
		/**Extention节点 end**/
		/**Control节点 begin**/
		Element client_Control = new Element("Control");//构建Control--自定义节点
		// Of these five Items, only the connection and socket timeouts come from the map;
		// execute.policy, registry.enable and replace.remote.with.socket are fixed.
		client_Control.addContent(
				new Element("Item").setAttribute("name", "execute.policy").setAttribute("value", "Failfast"));//构建Control--Item--自定义节点
		client_Control.addContent(
				new Element("Item").setAttribute("name", "default.connection.timeout").setAttribute("value", map.get("csf.client.default.connection.timeout") == null ? "10000" : map.get("csf.client.default.connection.timeout")));//构建Control--Item--自定义节点
		client_Control.addContent(
				new Element("Item").setAttribute("name", "default.socket.timeout").setAttribute("value", map.get("csf.client.default.socket.timeout") == null ? "8000" : map.get("csf.client.default.socket.timeout")));//构建Control--Item--自定义节点
		client_Control.addContent(
				new Element("Item").setAttribute("name", "registry.enable").setAttribute("value", "false"));//构建Control--Item--自定义节点
		client_Control.addContent(
				new Element("Item").setAttribute("name", "replace.remote.with.socket").setAttribute("value", "false"));//构建Control--Item--自定义节点
		element_Client.addContent(client_Control);
		/**Control节点 end**/
		/**Warm节点 begin**/
		Element client_Warm = new Element("Warm");//构建Warm--自定义节点
		client_Warm.addContent(
				new Element("Item").setAttribute("name", "warm.interceptor").setAttribute("value",  map.get("client.warm.interceptor") == null ? "" : map.get("client.warm.interceptor")));//构建Warm--Item--自定义节点
		client_Warm.addContent(
				new Element("Item").setAttribute("name", "warm.upper").setAttribute("value", map.get("client.warm.upper") == null ? "" : map.get("client.warm.upper")));//构建Warm--Item--自定义节点
		element_Client.addContent(client_Warm);
		/**Warm节点 end**/
		/**CircuitBreaker节点 begin**/
		Element client_CircuitBreaker = new Element("CircuitBreaker");//构建CircuitBreaker--自定义节点
		// Every CircuitBreaker Item is a constant, and none of them reads the input map.
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "enable").setAttribute("value", "false"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "host.error.threshold.percentage").setAttribute("value", "80"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "service.error.threshold.percentage").setAttribute("value", "80"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "statistics.window").setAttribute("value", "10000"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "request.volume.threshold").setAttribute("value", "30"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "thread.isolation.enable").setAttribute("value", "true"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "service.degrade.strategy").setAttribute("value", "0"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "service.avg.rt").setAttribute("value", "30000"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "service.error.ratio.threshold").setAttribute("value", "0.9"));//构建CircuitBreaker--Item--自定义节点
		client_CircuitBreaker.addContent(
				new Element("Item").setAttribute("name", "request.volume.threshold").setAttribute("value", "10"));//构建CircuitBreaker--Item--自定义节点
		element_Client.addContent(client_CircuitBreaker);
		/**CircuitBreaker节点 end**/
		root.addContent(element_Client);
		
		// The document is serialized only after every section has been attached to root, so the
		// output always holds the complete tree.
		XMLOutputter XMLOut = new XMLOutputter(FormatXML());
		// try-with-resources closes the stream even when output throws, and opening it creates or
		// truncates the file at buildPath.
		try (FileOutputStream out = new FileOutputStream(buildPath)) {
			XMLOut.output(document, out);//生成xml文件,路径为buildxml路径
		} catch (Exception e) {
			// Only the exception message is logged, with no stack trace, and BuildXml then returns
			// normally.
			log.error("生成xml文件失败,原因:"+e.getMessage());
		}

	}
	
	
}
