/*
 * Turns each outgoing message, which must be a byte array, into a MINA buffer holding the same
 * bytes and passes it to the encoder output, logging the bytes in hex. Empty arrays produce no
 * write. No header or length is added here, so callers supply frames already in the form the
 * decoder expects.
 */
package com.zalletor.rf.mina;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

// 编码器的实现
public class CodecEncoder implements ProtocolEncoder{
	
	@Override
	public void dispose(IoSession arg0) throws Exception {}

	@Override
	public void encode(IoSession session, Object obj,
			ProtocolEncoderOutput out) throws Exception {

			byte []outByte = (byte[]) obj;
			
			System.out.println("开始编码,数据长度"+ outByte.length);
			if(outByte.length == 0){
				
				System.out.println("即将发送的数据长度为0");
				
				return;
			}
			
			// Starts at 1024 bytes and grows automatically, so longer arrays also fit.
			IoBuffer io = IoBuffer.allocate(1024).setAutoExpand(true);
			
			String outputByte = "";
			for(int i = 0; i < outByte.length; i++){
				io.put(outByte[i]);
				outputByte = outputByte + Integer.toHexString(255&outByte[i]) + ",";
			}
			System.out.println("编码完成,向 IP:"+session.getRemoteAddress()+"写数据:" + outputByte);
			// Flip sets the limit to the bytes written and the position to 0, so the output reads
			// exactly the message.
			io.flip();
			// Exceptions from the write are printed and not rethrown to MINA.
			try {
				out.write(io);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

}
