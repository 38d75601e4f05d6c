/*
 * Two transport kinds; gateway replies are parsed only under UDP.
 */
package com.zalletor.rf.mina;

public enum SocketType {
	UDP,
	TCP;
}
