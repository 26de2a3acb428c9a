package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startsWithHandlersAndEngine() {
		System.out.println("messages: " + ids());
		assertTrue(count(-3) >= 1);
	}
}
