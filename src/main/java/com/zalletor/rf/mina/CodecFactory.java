/*
 * Supplies MINA with the frame decoder and encoder. Each call creates a new instance.
 */
package com.zalletor.rf.mina;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

//协议编解码工厂的实现
public class CodecFactory implements ProtocolCodecFactory {

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		// The decoder has no fields, so its pending bytes are kept per session in the
		// "unUseBuffer" attribute.
		return new CodecDecoder();
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return new CodecEncoder();
		
	}

}
