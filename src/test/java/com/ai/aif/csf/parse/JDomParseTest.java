/*
 * Checks that JDomParse flattens the categories of the csf.xml resource into one name-to-value
 * map, dropping some names. It also checks that a missing file yields an empty map rather than an
 * exception.
 */
package com.ai.aif.csf.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class JDomParseTest {

	@Test
	public void flattensCategories() throws Exception {
		Map map = new JDomParse().JDomParse(new File(getClass().getResource("/csf.xml").toURI()).getPath());
		assertEquals("5", map.get("client.warm.upper"));
		assertEquals("6", map.get("server.warm.upper"));
		assertFalse(map.containsKey("app.mapping"));
		assertFalse(map.containsKey("csf.retry.policy"));
		assertFalse(map.containsKey("csf.client.log.collection.extend"));
		assertFalse(map.containsKey("csf.need.upload.connection.num"));
		// A value of a single space is kept as it is, not trimmed to empty.
		assertEquals(" ", map.get("turn.on.monitor"));
		assertEquals("1000", map.get("threadpool.thread.num"));
		assertEquals("pools", map.get("server.threadPools"));
		assertEquals("impl.Select", map.get("selectImpl"));
		// Pool settings are flattened into pool-<name> for the expression and <name>-<property>
		// for each property value, e.g. pool-order = order.* and order-corePoolSize = 8.
		assertEquals("order.*", map.get("pool-order"));
		assertEquals("8", map.get("order-corePoolSize"));
	}

	@Test
	public void missingFileGivesEmptyMap() {
		assertTrue(new JDomParse().JDomParse("no/such/csf.xml").isEmpty());
	}
}
