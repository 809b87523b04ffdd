/*
 * Runs JDomBuildXML.BuildXml on the csf.xml resource or on a small generated input, parses the
 * written csf-3.2.xml back with JDOM, and checks its Server and Client sections. buildServerFrom
 * wraps a fragment in one Category, so each test varies only the settings it is about. pools
 * flattens every Pool under ThreadPool/Pools into maps, so assertions can look values up by pool
 * and property name.
 */
package com.ai.aif.csf.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDomBuildXMLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// 生成csf-3.2.xml并返回其Server节点
	private Element buildServer(String parsePath) throws Exception {
		// The output goes to csf-3.2.xml in the temporary root. Only the root's Server child is
		// returned, and JDOM's getChild gives null if the output has none.
		File out = new File(tmp.getRoot(), "csf-3.2.xml");
		new JDomBuildXML().BuildXml(parsePath, out.getPath());
		return new SAXBuilder().build(out).getRootElement().getChild("Server");
	}

	private Element buildServerFrom(String category) throws Exception {
		File in = tmp.newFile("csf.xml");
		// Every generated input carries the zk.server.list item, and the fragment is appended
		// after it inside the same Category. So an empty fragment yields an input holding only
		// that item.
		Files.write(in.toPath(), ("<csf><Category name=\"c\"><Item name=\"zk.server.list\"><value>zk</value></Item>"
				+ category + "</Category></csf>").getBytes("utf-8"));
		return buildServer(in.getPath());
	}

	// Pool名 -> (Property名 -> value, 另加expression)
	private Map<String, Map<String, String>> pools(Element server) {
		// The outer map is keyed by each Pool's name attribute, and the expression attribute
		// shares the inner map with the Property entries. It is put first, so a Property named
		// expression would replace it.
		Map<String, Map<String, String>> pools = new HashMap<>();
		for (Element pool : server.getChild("ThreadPool").getChild("Pools").getChildren("Pool")) {
			Map<String, String> properties = new HashMap<>();
			properties.put("expression", pool.getAttributeValue("expression"));
			for (Element property : pool.getChildren("Property")) {
				properties.put(property.getAttributeValue("name"), property.getAttributeValue("value"));
			}
			pools.put(pool.getAttributeValue("name"), properties);
		}
		return pools;
	}

	@Test
	public void buildsPoolsFiltersAndDiscover() throws Exception {
		Element server = buildServer(new File(getClass().getResource("/csf.xml").toURI()).getPath());
		assertEquals("impl.Select", server.getChild("ThreadPool").getAttributeValue("selectImpl"));
		Map<String, Map<String, String>> pools = pools(server);
		assertEquals(2, pools.size());
		assertEquals("8", pools.get("order").get("corePoolSize"));
		Map<String, String> bill = pools.get("bill");
		assertEquals("bill.*", bill.get("expression"));
		assertEquals("16", bill.get("corePoolSize"));
		assertEquals("20", bill.get("maximumPoolSize"));
		assertEquals("100", bill.get("queueSize"));
		assertEquals("true", bill.get("metrics.enabled"));
		assertEquals("10", bill.get("metrics.window.seconds"));
		// BuildXml alone leaves tag names such as Custom--local and Discover--appframe with "--".
		// The colon form only shows up in DoMain's output.
		List<Element> impls = server.getChild("Filter").getChild("Custom--local").getChildren("impl");
		assertEquals(2, impls.size());
		assertEquals("b", impls.get(1).getText());
		assertEquals("remote", server.getChild("Discover--appframe").getChild("Item").getAttributeValue("value"));
	}

	@Test
	public void withoutConfigurationUsesOldThreadPool() throws Exception {
		// Without a pools Configuration, ThreadPool falls back to plain threadNum and queueSize
		// children with no selectImpl, and no Discover--appframe section is built.
		Element server = buildServerFrom("");
		Element threadPool = server.getChild("ThreadPool");
		assertNull(threadPool.getAttribute("selectImpl"));
		assertEquals("16", threadPool.getChildText("threadNum"));
		assertEquals("1000", threadPool.getChildText("queueSize"));
		assertNull(server.getChild("Discover--appframe"));
	}

	@Test
	public void poolsTakeOnlyTheirOwnKeys() throws Exception {
		Map<String, Map<String, String>> pools = pools(buildServerFrom(
				"<Item name=\"csf.server.default.timeout\"><value>3000</value></Item>"
				+ "<Configuration name=\"pools\" selectImpl=\"s\"><Element name=\"default\" expression=\"d.*\"/>"
				+ "<Element name=\"orderpool\" expression=\"o.*\"><Property name=\"corePoolSize\" value=\"8\"/></Element>"
				+ "<Element name=\"ord\" expression=\"r.*\"><Property name=\"queueSize\" value=\"7\"/></Element>"
				+ "<Element name=\"ord-x\" expression=\"x.*\"><Property name=\"corePoolSize\" value=\"4\"/></Element>"
				+ "</Configuration>"));
		// Four Elements give four pools. default has no Property and gets corePoolSize 16;
		// orderpool sets 8 and still inherits queueSize 100. Parsed keys are the pool name, "-"
		// and the property, so ord-x's ord-x-corePoolSize starts with "ord-", yet ord keeps the
		// default 16 beside its own queueSize 7.
		assertEquals(4, pools.size());
		assertEquals("16", pools.get("default").get("corePoolSize"));
		assertEquals("8", pools.get("orderpool").get("corePoolSize"));
		assertEquals("100", pools.get("orderpool").get("queueSize"));
		assertEquals("16", pools.get("ord").get("corePoolSize"));
		assertEquals("7", pools.get("ord").get("queueSize"));
		assertEquals("4", pools.get("ord-x").get("corePoolSize"));
	}

	@Test
	public void clientTimeoutsFromSettingsOrDefaults() throws Exception {
		// getParentElement climbs from Server to the root to reach Client. The given
		// csf.client.default.connection.timeout of 3000 becomes default.connection.timeout, while
		// the unset socket timeout falls back to 8000.
		Element control = buildServerFrom("<Item name=\"csf.client.default.connection.timeout\"><value>3000</value></Item>")
				.getParentElement().getChild("Client").getChild("Control");
		Map<String, String> items = new HashMap<>();
		for (Element item : control.getChildren("Item")) {
			items.put(item.getAttributeValue("name"), item.getAttributeValue("value"));
		}
		assertEquals("3000", items.get("default.connection.timeout"));
		assertEquals("8000", items.get("default.socket.timeout"));
	}
}
