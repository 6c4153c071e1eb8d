/*
 * Lists the integer Message.what codes used between the capture handler, the camera manager and
 * the decode thread. CaptureActivityHandler switches on these values, so each one must stay
 * distinct.
 */
package com.evrebex.qrcode.decoding;

public class Constant {

	//重新聚焦
	public static final int auto_focus = 0x00010001;
	//重新预览
	public static final int restart_preview = 0x00010009;
	//成功解码
	public static final int decode_succeeded = 0x00010004;
	//解码失败
	public static final int decode_failed = 0x00010003;
	//返回扫描结果
	public static final int return_scan_result = 0x00010010;
	//启动产品搜索
	public static final int launch_product_query = 0x00010007;


	/**
	 * Paired with preview frames that go to the decode thread's handler.
	 */
	public static final int decode = 0x00010002;
	public static final int encode_succeeded = 0x00010006;
	public static final int encode_failed = 0x00010005;
	public static final int search_book_contents_succeeded = 0x00010012;
	public static final int search_book_contents_failed = 0x00010011;
	/**
	 * Sent to the decode thread by quitSynchronously before it waits for that thread to finish.
	 */
	public static final int quit = 0x00010008;


}
