package com.ibm.vxi.intp;

/**
 * CatchEvent class: a VoiceXML event, such as "noinput"; its message is
 * the event's name
 */
final class CatchEvent extends Exception {

	static final long serialVersionUID = 5200L;

	CatchEvent(String name) {
		super(name);
	}
}
