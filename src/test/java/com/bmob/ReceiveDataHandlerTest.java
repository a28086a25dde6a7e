/*
 * Feeds ReceiveDataHandler byte chunks directly, with no socket, to check two things: that it
 * rebuilds frames cut at arbitrary points, and that it keeps going after a frame whose command
 * fails. Frames are built with OutboundMessage and handled by the registered BusinessDataCommand.
 * Its effect is checked in the stored settings, where sub type 0 stores the user settings and sub
 * type 3 stores network_ip.
 */
package com.bmob;

import static org.junit.Assert.assertEquals;

import command.BusinessDataCommand;
import command.CommandRegistry;

import j.FileDownloadCommand;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import message.OutboundMessage;

import net.Channel;
import net.DataBlock;

import org.junit.Test;

import receiver.ReceiveDataHandler;

import types.CommandType;

public class ReceiveDataHandlerTest extends LibraryTest {

	/**
	 * Always reports itself open and drops every write, so anything the handler sends back goes
	 * nowhere.
	 */
	private final Channel channel = new Channel() {

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void write(ByteBuffer buffer) {
		}

		@Override
		public InetSocketAddress getRemoteAddress() {
			return InetSocketAddress.createUnresolved("server", 1);
		}
	};

	/** a GetBusiData answer frame: [status 0][sub][text] */
	private static byte[] answer(int id, int sub, String text) {
		// Status 0 and the sub type take two bytes each, followed by the text; the buffer is sized
		// from text.length(), which equals the byte count for the ASCII texts used here.
		byte[] body = ByteBuffer.allocate(4 + text.length()).putShort((short) 0).putShort((short) sub).put(text.getBytes(StandardCharsets.UTF_8)).array();
		return new OutboundMessage((short) id, CommandType.GetBusiData, body).getPacket().array();
	}

	@Test
	public void joinsFramesThatArriveSplitOrTogether() {
		// The handler looks up a frame's command in CommandRegistry, so the type must be
		// registered before any data arrives.
		CommandRegistry.register(CommandType.GetBusiData, BusinessDataCommand.class);
		ReceiveDataHandler handler = new ReceiveDataHandler(context, channel);
		byte[] settingsFrame = answer(9001, 0, "{\"fileLimit\":5,\"dns\":\"d\",\"scaleModels\":\"[[1,2,3]]\"}");
		byte[] first = answer(9002, 3, "first");
		byte[] second = answer(9003, 3, "second");
		byte[] stream = ByteBuffer.allocate(settingsFrame.length + first.length + second.length).put(settingsFrame).put(first).put(second).array();
		// one byte, then the rest of the length, then the rest of the frame with the next whole and half the last
		int[] cuts = {1, 3, settingsFrame.length + first.length + 4, stream.length};
		int from = 0;
		for (int cut : cuts) {
			handler.onData(new DataBlock(Arrays.copyOfRange(stream, from, cut)));
			// After the third chunk, the settings frame and the first sub 3 frame are complete
			// while the last frame has only 4 bytes, so network_ip must already read first: whole
			// frames are handled without waiting for the rest.
			if (cut == cuts[2]) {
				assertEquals("first", settings.getValue("network_ip", ""));
			}
			from = cut;
		}
		assertEquals("5", settings.getValue("userFileLimit", ""));
		assertEquals("[[1,2,3]]", settings.getValue("userScaleModels", ""));
		assertEquals("second", settings.getValue("network_ip", ""));
	}

	@Test
	public void aFrameWhoseCommandFailsLeavesTheFramesAfterIt() {
		CommandRegistry.register(CommandType.GetBusiData, BusinessDataCommand.class);
		CommandRegistry.register(CommandType.Download, FileDownloadCommand.class);
		ReceiveDataHandler handler = new ReceiveDataHandler(context, channel);
		// a download block with no request behind it, split over two reads
		byte[] failing = new OutboundMessage((short) 9100, CommandType.Download, new byte[] {0, 0, 1, 0, 0, 7}).getPacket().array();
		byte[] first = answer(9101, 3, "first");
		handler.onData(new DataBlock(Arrays.copyOf(failing, 4)));
		// The second read carries the failing frame's remaining bytes followed by a whole answer
		// frame, which must still be handled.
		handler.onData(new DataBlock(ByteBuffer.allocate(failing.length - 4 + first.length).put(failing, 4, failing.length - 4).put(first).array()));
		assertEquals("first", settings.getValue("network_ip", ""));
		// A later, separate read must be handled as well, after the failure.
		handler.onData(new DataBlock(answer(9102, 3, "second")));
		assertEquals("second", settings.getValue("network_ip", ""));
	}

}
