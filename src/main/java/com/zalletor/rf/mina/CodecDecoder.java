/*
 * Splits the incoming TCP stream of a MINA session into frames and hands each complete frame
 * downstream as a byte array. A frame starts with the bytes 104 and 100, followed by a big-endian
 * 16-bit total length that counts these 4 header bytes, and must be shorter than 1024 bytes.
 * doDecode reads everything available on each call. Bytes that do not yet form a frame are kept in
 * the session attribute "unUseBuffer", and the next read is joined to them either directly or
 * through incompleteBufWithNoHead. Reads holding one or more frames plus a partial one go through
 * splitPacket, which writes each whole frame and returns the remainder to be stored again.
 */
package com.zalletor.rf.mina;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

// 协议解码器的实现
public class CodecDecoder extends CumulativeProtocolDecoder {

	/**
	 * Always drains the input and returns false, so MINA's own accumulation keeps nothing and the
	 * pending bytes live only in "unUseBuffer".
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {

			System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

			// Bytes left over from earlier reads of this session, or null when none are pending.
			byte[] unUseBuffer = null;
			if (session.containsAttribute("unUseBuffer")) {

				unUseBuffer = (byte[]) session.getAttribute("unUseBuffer");
				System.out.println("存在尚未处理的数据，数据长度为[" + unUseBuffer.length + "]");
			}

			byte[] completeBuf = null;

			int actualLen = in.remaining();

			// A call with nothing readable closes the session and emits nothing.
			if (actualLen <=0) {

				byte[] errBuf = new byte[actualLen];
				in.get(errBuf);
				String inputByte = "";
				for(int i = 0; i < actualLen; i++)
					inputByte = inputByte + Integer.toHexString(255 & errBuf[i]) + ",";
				System.out.println("接收到的数据包长度小于等于0或者大于1024: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
				session.close(false);
				return false;
			}

			// Too short to hold a header, so the bytes are treated as a fragment and joined with
			// any pending data.
			if (actualLen < 4) {
				byte[] head = new byte[actualLen];

				in.get(head);
				String inputByte = "";
				for(int i = 0; i < actualLen; i++)
					inputByte = inputByte + Integer.toHexString(255 & head[i]) + ",";
				System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
				completeBuf = incompleteBufWithNoHead(session, in, unUseBuffer, head, actualLen, out);

				if(completeBuf == null){
					return false;
				}
			} else {
				byte[] head = new byte[4];
				in.get(head);

				if (head[0] == 104 && head[1] == 100) {

					// The high byte is shifted and masked to 0xFF00, then combined with the
					// unsigned low byte; bytes 0x01 and 0x10 give 272.
					int desiredLen = 65280 & head[2] << 8 | 255 & head[3];

					// The length counts the header, so valid frames are 4 to 1023 bytes long; any
					// other value closes the session.
					if (desiredLen <= 0 || desiredLen >= 1024) {
						String inputByte = "";
						for(int i = 0; i < head.length; i++){
							inputByte = inputByte + Integer.toHexString(255 & head[i]) + ",";
						}
						System.out.println("解析出来的实际字节数小于等于0或者大于等于1024: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
						session.close(false);
						return false;
					}

					// The read is exactly one frame; it is emitted as is and any pending bytes are
					// dropped.
					if (actualLen == desiredLen) {

						System.out.println("接收到完整的数据包");
						byte[] body = new byte[in.remaining()];
						in.get(body);
						completeBuf = new byte[desiredLen];
						System.arraycopy(head, 0, completeBuf, 0, head.length);
						System.arraycopy(body, 0, completeBuf, head.length,body.length);
						session.setAttribute("unUseBuffer", null);
					} else {
						System.out.println("接收到的是不完整的数据包");
						// With nothing pending, the read holds either a frame prefix or several
						// frames; splitPacket writes the whole frames and the leftover, possibly
						// null, becomes the new pending data.
						if (unUseBuffer == null) {
							byte[] body = new byte[in.remaining()];
							in.get(body);
							unUseBuffer = new byte[actualLen];
							System.arraycopy(head, 0, unUseBuffer, 0,head.length);
							System.arraycopy(body, 0, unUseBuffer,head.length, body.length);

							byte[] buffLeft = splitPacket(unUseBuffer, out);

							session.setAttribute("unUseBuffer", buffLeft);

							if (buffLeft != null) {
								String inputByte = "";
								for(int i = 0; i < buffLeft.length; i++)
									inputByte = inputByte + Integer.toHexString(255 & buffLeft[i]) + ",";
								System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
								return false;
							}

							return false;
						}

						// Here the length from this read's header is compared with the pending
						// byte count plus this read's byte count.
						if (desiredLen != unUseBuffer.length + actualLen) {
							if (desiredLen > unUseBuffer.length + actualLen) {

								System.out
										.println("两个不完整的数据包不能组合在一起，还是没有达到一个完整包的长度");
								byte[] body = new byte[in.remaining()];
								in.get(body);
								byte[] unCompleteBuf = new byte[unUseBuffer.length
										+ actualLen];
								System.arraycopy(unUseBuffer, 0, unCompleteBuf, 0,
										unUseBuffer.length);
								System.arraycopy(head, 0, unCompleteBuf,
										unUseBuffer.length, head.length);
								System.arraycopy(body, 0, unCompleteBuf,
										unUseBuffer.length + head.length,
										body.length);
								session.setAttribute("unUseBuffer",
										unCompleteBuf);

								String inputByte = "";
								for(int i = 0; i < actualLen; i++)
									inputByte = inputByte + Integer.toHexString(255&unCompleteBuf[i]) + ",";
								System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
								return false;
							} else {
								// The combined bytes exceed that length, so splitPacket cuts whole
								// frames out of the joined buffer and its remainder becomes the
								// pending data.
								System.out
										.println("两个不完整的数据包不能组合在一起之后超过期望的数据包长度, 组包之后再把完整的数据包分拆出来");
								byte[] body = new byte[in.remaining()];
								in.get(body);
								byte[] totalBuff = new byte[unUseBuffer.length+ actualLen];
								System.arraycopy(unUseBuffer, 0, totalBuff, 0, unUseBuffer.length);
								System.arraycopy(head, 0, totalBuff,unUseBuffer.length, head.length);
								System.arraycopy(body, 0, totalBuff,unUseBuffer.length + head.length, body.length);
								byte[] buffLeft = splitPacket(totalBuff, out);
	
								session.setAttribute("unUseBuffer", buffLeft);

								if (buffLeft != null) {
									String inputByte = "";
									for(int i = 0; i < buffLeft.length; i++)
										inputByte = inputByte + Integer.toHexString(255&buffLeft[i]) + ",";
									System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
									return false;
								}
	
								return false;
							}
						} else {
							// The pending bytes followed by this read exactly reach the length;
							// they form one frame, which is emitted after the pending data is
							// cleared.
							System.out.println("两个不完整的数据包能够组成一个完整的包");

							byte[] body = new byte[in.remaining()];
							in.get(body);
							completeBuf = new byte[desiredLen];
							System.arraycopy(unUseBuffer, 0, completeBuf, 0, unUseBuffer.length);
							System.arraycopy(head, 0, completeBuf,unUseBuffer.length, head.length);
							System.arraycopy(body, 0, completeBuf,
									unUseBuffer.length + head.length, body.length);

							session.setAttribute("unUseBuffer", null);
						}
					}

				} else {
					// The read does not begin with the header bytes, so it is taken as a
					// continuation of pending data.
					completeBuf = incompleteBufWithNoHead(session, in, unUseBuffer, head, actualLen, out);
					if(completeBuf == null){
						return false;
					}
				}
			}

			// Reached only when completeBuf holds exactly one frame; all multi-frame paths have
			// already written through splitPacket and returned.
			out.write(completeBuf);
			return false;
	}

	// 没有包头，出现接收到不完整数据包的解码
	public byte[] incompleteBufWithNoHead(IoSession session, IoBuffer in, byte[] unUseBuffer,
						byte[] head, int actualLen, ProtocolDecoderOutput out )  throws Exception{
		// Returns one complete frame for the caller to write, or null when the bytes were stored
		// as pending, split and written by splitPacket, or the session was closed. Every path
		// consumes the rest of the input buffer.
		byte[] bs;
		// First fragment with nothing pending: the bytes are stored as they are and nothing is
		// emitted.
		if (unUseBuffer == null) {

			System.out.println("没有包头的不完整数据包, 之前没有不完整的数据包");
			byte[] body = new byte[in.remaining()];
			in.get(body);
			bs = new byte[actualLen];
			System.arraycopy(head, 0, bs, 0, head.length);
			System.arraycopy(body, 0, bs, head.length, body.length);
			session.setAttribute("unUseBuffer", bs);
			String inputByte = "";
			for(int i = 0; i < actualLen; i++)
				inputByte = inputByte + Integer.toHexString(255&bs[i]) + ",";
			System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
			return null;
		}
		// Pending data that is empty or does not begin with the header bytes cannot be measured. A
		// single pending byte of 104 still counts as a possible header start.
		if (unUseBuffer.length == 0 || unUseBuffer[0] != 104
				|| (unUseBuffer.length > 1 && unUseBuffer[1] != 100)) {
			// Unmeasurable bytes are joined as long as the total stays under 1024; otherwise the
			// old bytes are discarded and only this read is kept.
			if (1024 > unUseBuffer.length + actualLen) {
				System.out.println("两个不完整的数据包组合在一起还没有超过最大长度");
				byte[] body = new byte[in.remaining()];
				in.get(body);
				byte[] unCompleteBuf = new byte[unUseBuffer.length + actualLen];
				System.arraycopy(unUseBuffer, 0, unCompleteBuf, 0,
						unUseBuffer.length);
				System.arraycopy(head, 0, unCompleteBuf, unUseBuffer.length,
						head.length);
				System.arraycopy(body, 0, unCompleteBuf, unUseBuffer.length
						+ head.length, body.length);
				session.setAttribute("unUseBuffer", unCompleteBuf);
				
				String inputByte = "";
				for(int i = unUseBuffer.length; i < unUseBuffer.length + actualLen; i++)
					inputByte = inputByte + Integer.toHexString(255&unCompleteBuf[i]) + ",";
				System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
				return null;

			}
			System.out.println("两个不完整的数据包组合在一起大于等于最大长度，丢掉原来的数据包，保存新数据包");
			byte[] body = new byte[in.remaining()];
			in.get(body);
			bs = new byte[actualLen];
			System.arraycopy(head, 0, bs, 0, head.length);
			System.arraycopy(body, 0, bs, head.length, body.length);
			session.setAttribute("unUseBuffer", bs);
			
			String inputByte = "";
			for(int i = 0; i < actualLen; i++)
				inputByte = inputByte + Integer.toHexString(255&bs[i]) + ",";
			System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
			return null;
		}

		// 包头不足4字节时长度未知，先组包再分拆
		int desiredLen = -1;
		if (unUseBuffer.length >= 4) {
			desiredLen = 65280 & unUseBuffer[2] << 8 | 255 & unUseBuffer[3];
			// A pending header with a length outside 4 to 1023 clears the pending data and closes
			// the session.
			if (desiredLen < 4 || desiredLen >= 1024) {
				System.out.println("解析出来的实际字节数小于包头长度或者大于等于1024, 数据来自 IP:" + session.getRemoteAddress());
				session.setAttribute("unUseBuffer", null);
				session.close(false);
				return null;
			}
		}

		// Pending plus new bytes exactly fill the frame, so it is returned and the caller writes
		// it.
		if (desiredLen == unUseBuffer.length + actualLen) {

			System.out.println("两个不完整的数据包能够组成一个完整的包");
			byte[] body = new byte[in.remaining()];
			in.get(body);
			bs = new byte[desiredLen];
			System.arraycopy(unUseBuffer, 0, bs, 0, unUseBuffer.length);
			System.arraycopy(head, 0, bs, unUseBuffer.length, head.length);
			System.arraycopy(body, 0, bs, unUseBuffer.length + head.length,
					body.length);

			session.setAttribute("unUseBuffer", null);
		} else {
			// Still short, so everything is stored and the caller gets null.
			if (desiredLen > unUseBuffer.length + actualLen) {

				System.out.println("两个不完整的数据包不能组合在一起，还是没有达到一个完整包的长度");
				byte[] body = new byte[in.remaining()];
				in.get(body);
				byte[] unCompleteBuf = new byte[unUseBuffer.length + actualLen];
				System.arraycopy(unUseBuffer, 0, unCompleteBuf, 0,
						unUseBuffer.length);
				System.arraycopy(head, 0, unCompleteBuf, unUseBuffer.length,
						head.length);
				System.arraycopy(body, 0, unCompleteBuf, unUseBuffer.length
						+ head.length, body.length);
				session.setAttribute("unUseBuffer", unCompleteBuf);
				
				String inputByte = "";
				for(int i = unUseBuffer.length; i < unUseBuffer.length + actualLen; i++)
					inputByte = inputByte + Integer.toHexString(255&unCompleteBuf[i]) + ",";
				System.out.println("解码的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
				return null;
			}
			System.out.println("两个不完整的数据包不能组合在一起之后超过期望的数据包长度, 组包之后再把完整的数据包分拆出来");

			// Too many bytes, so splitPacket writes every whole frame and only its remainder stays
			// pending.
			byte[] body = new byte[in.remaining()];
			in.get(body);
			byte[] totalBuff = new byte[unUseBuffer.length + actualLen];
			System.arraycopy(unUseBuffer, 0, totalBuff, 0, unUseBuffer.length);
			System.arraycopy(head, 0, totalBuff, unUseBuffer.length,
					head.length);
			System.arraycopy(body, 0, totalBuff, unUseBuffer.length
					+ head.length, body.length);

			byte[] buffLeft = splitPacket(totalBuff, out);

			session.setAttribute("unUseBuffer", buffLeft);

			if (buffLeft != null) {
				
				String inputByte = "";
				for(int i = 0; i < buffLeft.length; i++)
					inputByte = inputByte + Integer.toHexString(255&buffLeft[i]) + ",";
				System.out.println("拆包时候剩下的不完整数据包: " + inputByte + " 数据来自 IP:" + session.getRemoteAddress());
			}
			// Frames were already written by splitPacket, so null stops the caller from writing
			// again.
			bs = null;
		}
		
		return bs;
	}
	
	// 把以“hd”开头的完整数据包分拆出来，返回剩下的不完整数据
	protected byte[] splitPacket(byte buff[], ProtocolDecoderOutput out)
			throws Exception {

		// Offset of the next frame start within buff; it advances by each emitted frame's length.
		int index = 0;
		// Loops only while at least 4 bytes remain and they begin with the header bytes, so a
		// leading non-header byte ends splitting at once.
		while (index + 3 < buff.length && buff[0 + index] == 104
				&& buff[1 + index] == 100) {
			int desiredLen = 65280 & buff[2 + index] << 8 | 255 & buff[3
					+ index];

			// A length outside 4 to 1023, or one that would run past the buffer, stops the loop.
			// The bytes from index onward then become the remainder.
			if (desiredLen < 4 || desiredLen >= 1024 || index + desiredLen > buff.length) {

				break;
			}
			byte[] completeBuf = new byte[desiredLen];

			System.arraycopy(buff, index, completeBuf, 0, desiredLen);

			out.write(completeBuf);

			index += desiredLen;
		}

		// Remainder handling: a 20-byte buff with a first frame of length 8 and a second header of
		// length 16 emits 8 bytes and returns the last 12. An empty remainder, or one of 1024
		// bytes or more, returns null.
		byte[] bs;
		// 剩下的数据达到最大长度时不可能是一个不完整的数据包，丢掉
		if (index < buff.length && buff.length - index < 1024) {

			bs = new byte[buff.length - index];
			System.arraycopy(buff, index, bs, 0, bs.length);
		} else {
			bs = null;
		}

		return bs;
	}

}
