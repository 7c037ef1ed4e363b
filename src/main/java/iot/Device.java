/*
 * Mirrors the settings of a serial-attached module and reads or writes them one AT-style text
 * command at a time through the shared SerialItf instance. Each cmd method checks the link, sends
 * its command, marks the device busy and passes a callback to the serial read. That callback
 * parses the reply into public fields and reports success or failure through a DevCmdCB. Longer
 * jobs such as readConfig and updateNetWorkState nest these methods inside each other's callbacks,
 * so each step starts only after the previous one succeeded. The isBusy and inCmd flags are shared
 * by every command: the handshake in cmdGetinCmd or checkDevice sets inCmd, and cmdEntm,
 * cmdMoveCheck and cmdRestart clear it.
 */
package iot;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import serial.SerialItf;
import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

/**
 * Nearly every command method follows one pattern: cmdSendCheck, uartReadClean, uartSend, isBusy =
 * true, then a read. The read's callback first clears isBusy and treats a null or empty buffer as
 * failure, which also clears inCmd. It then trims the reply with preProcess and accepts it only
 * when it starts with "+ok", or with "+ok=" for reads that carry a value. Because isBusy is
 * cleared before the callback reports, the caller's DevCmdCB can start the next command directly,
 * which is what the nested chains rely on.
 */
public class Device {
	/**
	 * Timeout given to uartRead by every ordinary command. The handshake paths instead call
	 * uartReadMS with values of 500, 1000 and 2000, and cmdMoveCheck passes 1.
	 */
	private static final int readTimeout = 6;
	/**
	 * UART settings as last parsed from an AT+UART reply or as set by clear; cmdSetUart sends
	 * these four values back in the same order.
	 */
	public int uart_baudrate;
	public int uart_databits;
	public int uart_stopbits;
	public String uart_parity;
	/**
	 * Settings for the module's three sockets, selected by the ids "A", "B" and "C" in the socket
	 * and TCP link commands.
	 */
	public DevSocket socketA = new DevSocket();
	public DevSocket socketB = new DevSocket();
	public DevSocket socketC = new DevSocket();
	// NetWork
	public String cimi_string;
	/**
	 * Filled only by cmdReadCgsn, which readConfig does not call; clear and copy leave it
	 * unchanged.
	 */
	public String cgsn_string;
	public String ccid_number;
	public String network_state;
	/**
	 * Second field of the AT+GSLQ reply, parsed after leading blanks are removed; network_state
	 * takes the first field.
	 */
	public int network_rsi;
	/**
	 * Parameter text of the AT+WANN reply, stored as is.
	 */
	public String wanIp;
	
	public String mac;
	/**
	 * A heartBeatLen of zero or less makes cmdSetHeartBeat send "None" instead of the three
	 * values.
	 */
	public int heartBeatTime = 0;
	public int heartBeatLen = 0;
	public String heartBeatStr = "";
	/**
	 * A loginLen of zero makes cmdSetLogin send "None"; cmdReadLogin sets both fields back to 0
	 * and "" when the reply carries a single field.
	 */
	public int loginLen = 0;
	public String loginData = "";

	public String version;

	public String pcCOM;
	public int pcBaudrate;
	public int pcDatabits;
	public int pcStopbits;
	public String pcParity;
	
	public String appVersion;
	
	/**
	 * Key for AT+XORENCRYPT; a key_len of 0 makes cmdSetEncrypt send "NONE".
	 */
	public String key_str;
	public int key_len;
	/**
	 * True when the AT+MODBUSPROTO parameter reads "on" in any letter case; cmdSetModbusProto
	 * sends it back as on or off.
	 */
	public boolean modbusEn;

	/**
	 * Replaced with a fresh list at the start of each cmdGetHisPara and filled from its reply;
	 * cmdSetHisPara looks entries up here by key.
	 */
	public ArrayList<KeyValue> kvList = new ArrayList<KeyValue>();
	
	/**
	 * True from just before a read starts until its callback runs. While it is set, cmdSendCheck
	 * refuses every new command, so only one exchange is in flight at a time.
	 */
	private boolean isBusy = false;
	/**
	 * Set when the handshake in cmdGetinCmd or checkEchoCmdMode succeeds. Cleared when a read
	 * comes back empty, by cmdEntm, by a successful cmdMoveCheck and by cmdRestart. cmdEntm sends
	 * nothing while it is false.
	 */
	private boolean inCmd = false;
	
	/**
	 * Lets checkDevice block its caller until the asynchronous handshake answers.
	 */
	private Semaphore syncCmdSem = null;
	
	/**
	 * Takes the only permit at once, so the semaphore starts at zero permits and checkDevice's
	 * doLock waits until the handshake callback's doUnlock gives one back.
	 */
	public Device() {
		syncCmdSem = new Semaphore(1);
		doLock(syncCmdSem);
	}

	/**
	 * Restores the UART defaults 115200, 8, 1 and "None", puts three new DevSocket objects in
	 * place, and empties the CIMI, CCID, network state, WAN address and key fields. Heartbeat,
	 * login, mac, version, modbusEn and kvList keep their values.
	 */
	public void clear() {
		this.uart_baudrate = 115200;
		this.uart_databits = 8;
		this.uart_stopbits = 1;
		this.uart_parity = "None";
		
		// These are new objects rather than resets, so a reference a caller kept to an old socket
		// no longer reflects this device.
		socketA = new DevSocket();
		socketB = new DevSocket();
		socketC = new DevSocket();
		
		cimi_string = "";
		ccid_number = "";
		network_state = "";
		network_rsi = 0;
		wanIp = "";
		
		key_str = "";
		key_len = 0;
		
	}
	
	/**
	 * Drops both flags without any serial traffic. Apart from a read callback, this is the only
	 * place isBusy is cleared, so if a read's callback never runs, every later command is refused
	 * until reset is called.
	 */
	public void reset() {
		isBusy = false;
		inCmd = false;
	}
	
	public boolean isBusy() {
		return isBusy;
	}
	
	/**
	 * Scans the list in order and returns the first entry whose key equals the argument, or null
	 * when none matches or the list is empty. Each stored entry's key must be non-null, because
	 * equals is called on it.
	 */
	public KeyValue findKeyValue(String key) {
		for (int i = 0; i < kvList.size(); i++) {
			KeyValue kv = kvList.get(i);
			if (kv.key.equals(key)) {
				return kv;
			}
		}
		return null;
	}
	
	/**
	 * Refreshes the signal state and WAN address. It first reads CIMI and then CCID only when
	 * cimi_string does not already hold a number according to EUtil.isNumber. For example, after a
	 * readConfig that stored a numeric CIMI, only AT+GSLQ and AT+WANN are sent; with cimi_string
	 * empty, four commands run in order.
	 */
	public void updateNetWorkState(final DevCmdCB cb) {
		// This check only ends the job early. Each chained command repeats cmdSendCheck itself,
		// and any failure along the chain logs the step and calls cb once with false.
		if (this.cmdSendCheck(cb)) {
			if (EUtil.isNumber(this.cimi_string)) {
				_updateNetWorkState(cb);
			}else {
				cmdReadCimi(new DevCmdCB() {
					@Override
					public void cb(boolean state) {
						if (state) {
							cmdReadCcid(new DevCmdCB() {
								@Override
								public void cb(boolean state) {
									if(state) {
										_updateNetWorkState(cb);
									}else {
										ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadGcid failed!");
										cmdCallback(cb, false);
									}
								}
							});
						}else {
							ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadCimi failed!");
							cmdCallback(cb, false);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Sends AT+GSLQ and then AT+WANN; cb gets true only after both succeed, and a failed first
	 * step means the second is never sent.
	 */
	public void _updateNetWorkState(final DevCmdCB cb) {
		if (this.cmdSendCheck(cb)) {
			cmdReadGslq(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if (state) {
						cmdReadWann(new DevCmdCB() {
							@Override
							public void cb(boolean state) {
								if(state) {
									ELog.Log(ELog.SCREENLOG, "updateNetWorkState::End!");
									cmdCallback(cb, true);
								}else {
									ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadWann failed!");
									cmdCallback(cb, false);
								}
							}
						});
					}else {
						ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadGslq failed!");
						cmdCallback(cb, false);
					}
				}
			});
		}
	}
	
	/**
	 * Runs sixteen reads in a fixed order: UART; sockets A, B, C; CIMI; CCID; GSLQ; WANN; TCP link
	 * A, B, C; heartbeat; login; app version; encryption; Modbus. Each step starts from the
	 * previous step's success callback, so the first failure logs its step, calls cb with false
	 * and stops the chain. Fields already filled by earlier steps keep their new values.
	 */
	public void readConfig(final DevCmdCB cb) {
		if (this.cmdSendCheck(cb)) {
			cmdReadUart(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if (state){
						cmdReadSocket(new DevCmdCB() {
							@Override
							public void cb(boolean state) {
								if (state){
								cmdReadSocket(new DevCmdCB() {
									@Override
									public void cb(boolean state) {
										if (state){
										cmdReadSocket(new DevCmdCB() {
											@Override
											public void cb(boolean state) {
												if (state){
												cmdReadCimi(new DevCmdCB() {
													@Override
													public void cb(boolean state) {
														if (state){
														cmdReadCcid(new DevCmdCB() {
															@Override
															public void cb(boolean state) {
																if (state){
																cmdReadGslq(new DevCmdCB() {
																	@Override
																	public void cb(boolean state) {
																		if (state){
																			cmdReadWann(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadTcpLink(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadTcpLink(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadTcpLink(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadHeartBeat(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadLogin(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdAppVersion(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadEncrypt(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																			cmdReadModbusProto(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																			if (state){
																				ELog.Log(ELog.SCREENLOG, "readConfig::End!");
																				cmdCallback(cb, true);
																			}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadModbusProto failed!");
																				cmdCallback(cb, false);
																			}
																			}
																			});}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadEncrypt failed!");
																				cmdCallback(cb, false);
																			}
																			}
																			});}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdAppVersion failed!");
																				cmdCallback(cb, false);
																			}
																			}
																			});}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadLogin failed!");
																				cmdCallback(cb, false);
																			}
																			}
																			});}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadHeartBeat failed!");
																				cmdCallback(cb, false);
																			}
																			}
																			});}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadTcpLink C failed!");
																				cmdCallback(cb, false);
																			}
																			}}, "C");}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadTcpLink B failed!");
																				cmdCallback(cb, false);
																			}
																			}}, "B");}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadTcpLink A failed!");
																				cmdCallback(cb, false);
																			}
																			}}, "A");}else {
																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadWann failed!");
																				cmdCallback(cb, false);
																			}
																			}
																			});
																		}else {
																			ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadGslq failed!");
																			cmdCallback(cb, false);
																		}
																	}
																});
																}else {
																	ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadGcid failed!");
																	cmdCallback(cb, false);
																}
															}
														});
														}else {
															ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadCimi failed!");
															cmdCallback(cb, false);
														}
													}
												});
												}else {
													ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadSocket C failed!");
													cmdCallback(cb, false);
												}
											}
										}, "C");}else {
											ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadSocket B failed!");
											cmdCallback(cb, false);
										}
									}
								}, "B");}else {
									ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadSocket A failed!");
									cmdCallback(cb, false);
								}
							}
						},"A");}else {
							ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadUart failed!");
							cmdCallback(cb, false);
						}
					}
				}
			);
		}
	}
	
	public boolean isIncmd() {
		return inCmd;
	}

	/**
	 * Copies the UART settings, the socket contents (through DevSocket.copy into this device's
	 * existing socket objects), CIMI, CCID, network state, signal value and key. wanIp,
	 * cgsn_string, heartbeat, login, mac, both version strings, modbusEn, kvList and the two flags
	 * are not copied.
	 */
	public void copy(Device src) {
		this.uart_baudrate = src.uart_baudrate;
		this.uart_databits = src.uart_databits;
		this.uart_stopbits = src.uart_stopbits;
		this.uart_parity = src.uart_parity;
		this.socketA.copy(src.socketA);
		this.socketB.copy(src.socketB);
		this.socketC.copy(src.socketC);
		this.cimi_string = src.cimi_string;
		this.ccid_number = src.ccid_number;
		this.network_state = src.network_state;
		this.network_rsi = src.network_rsi;
		this.key_str = src.key_str;
		this.key_len = src.key_len;
	}

	@Override
	public Device clone() {
		Device cln = new Device();
		cln.copy(this);
		return cln;
	}

	/**
	 * Fallback for when "+++" got no answer. After a 500 clear it sends a bare newline and reads
	 * with uartReadMS at 1000. Any non-empty reply is taken as already being in command mode: it
	 * sets inCmd and reports success without running cmdEcho. It skips cmdSendCheck because it
	 * runs from cmdGetinCmd's callback, where isBusy has just been cleared.
	 */
	private void checkEchoCmdMode(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		uartReadCleanFast();
		
		{
			// The newline goes out only after the clear, so the read below sees just what arrives
			// after it.
			cmd = "\n";
			
			itf.uartSend(cmd.getBytes(), cmd.length());
			

			isBusy = true;
			itf.uartReadMS(1000, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						cmdCallback(cb, false);
						return;
					}
					inCmd = true;
					cmdCallback(cb, true);
				}
			}, 1);
		}
		
		
	}
	
	/**
	 * Written in the handshake callback and read after doLock returns; the semaphore's release and
	 * acquire order that write before the read.
	 */
	boolean checkDeviceOK = false;
	/**
	 * Blocking wrapper around cmdGetinCmd. The permit count starts at zero. If the callback later
	 * runs on another thread, doLock waits; the callback then sets the flag and releases, and
	 * doLock takes the permit. If cmdSendCheck refuses, the callback runs inside cmdGetinCmd and
	 * releases first, so doLock takes the permit at once. Either way the count is back at zero for
	 * the next call.
	 */
	public boolean checkDevice() {
		checkDeviceOK = false;
		cmdGetinCmd(new DevCmdCB() {
			@Override
			public void cb(boolean state) {
				checkDeviceOK = state;
				doUnlock(syncCmdSem);
			}
		});
		doLock(syncCmdSem);
		return checkDeviceOK;
	}
	
	/**
	 * Enters command mode and reports through cb. It sends "+++" and reads with uartReadMS at
	 * 1000, then acts on the reply. A reply of exactly "a" is answered with "a", and a following
	 * "+ok" sets inCmd and runs cmdEcho. A reply of "+++" gets a newline, sets inCmd, and runs
	 * cmdEcho after a pause. No reply falls back to checkEchoCmdMode. Any other reply fails.
	 */
	public void cmdGetinCmd(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "+++";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			// The 500 clear runs before the send so that the short reply read next is not stale
			// input.
			uartReadCleanFast();
			itf.uartSend(cmd.getBytes(), cmd.length());

			isBusy = true;
			itf.uartReadMS(1000, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						checkEchoCmdMode(cb);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					// This is an exact match, so "a" followed by any other character takes the
					// failure branch.
					if (strRpl.equals("a")) {
						String cmd = "a";
						ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
						itf.uartSend(cmd.getBytes(), cmd.length());

						isBusy = true;
						itf.uartReadMS(1000, new SerialReadCB() {
							@Override
							public void cb(int state, ByteBuffer buffer) {
								isBusy = false;
								if (buffer == null || buffer.remaining() == 0) {
									ELog.Log(ELog.SCREENLOG, "RPL:Failed!");
									cmdCallback(cb, false);
									return;
								}
								String strRpl = EUtil.getString(buffer);
								ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
								// This check runs without preProcess, so "+ok" must be at the very
								// start of the reply; inCmd is left untouched when no reply
								// arrives.
								if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
									inCmd = true;
									cmdEcho(cb);
								}else {
									cmdCallback(cb, false);
								}
							}
						}, 1);
					}else if (strRpl.equals("+++")){
						// The newline is sent without a preceding clear. The 100 sleep blocks the
						// callback's thread before cmdEcho runs its own clear and send.
						itf.uartSend("\n".getBytes(), "\n".length());
						inCmd = true;
						
						EUtil.sleep(100);
						
						cmdEcho(cb);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 1);

		}
	}

	
	/**
	 * Sends AT+E and accepts a reply starting with "+ok" after preProcess. It reads with
	 * uartReadMS at 2000, and the last argument is cmd.length()+3, which is 8 for "AT+E\n", rather
	 * than the 3 used by the other reads.
	 */
	public void cmdEcho(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+E" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadCleanFast();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartReadMS(2000, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, cmd.length()+3);
			
		}
	}
	
	/**
	 * The reply parameter must split into exactly five comma fields. The first three are parsed as
	 * integers and the fourth is the parity; the fifth is ignored. For example,
	 * "9600,8,1,even,NFC" gives 9600, 8, 1 and "EVEN". A non-numeric field throws from
	 * Integer.parseInt inside the callback, and cb is then never called.
	 */
	public void cmdReadUart(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+UART" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						// The parameter is the text after the four-character "+ok=" and before the
						// reply's last four characters; a 20-character reply yields characters 4
						// to 15. Every value-reading command below slices its reply the same way.
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						String []splits = strPara.split(",");
						if (splits.length == 5) {
							uart_baudrate = Integer.parseInt(splits[0]);
							uart_databits = Integer.parseInt(splits[1]);
							uart_stopbits = Integer.parseInt(splits[2]);
							uart_parity = splits[3];
							
							// Any parity other than "None", compared ignoring case, is
							// upper-cased, so "odd" becomes "ODD"; "none" is stored unchanged.
							if (uart_parity != null && !uart_parity.equalsIgnoreCase("None")) {
								uart_parity = uart_parity.toUpperCase();
							}
							
							cmdCallback(cb, true);
						}else {
							cmdCallback(cb, false);
						}
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}

	/**
	 * Sends baud rate, data bits, stop bits and parity in the order cmdReadUart parses them, plus
	 * a fixed fifth field NFC. The reply only needs to start with "+ok"; local fields do not
	 * change.
	 */
	public void cmdSetUart(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+UART" + "=" + uart_baudrate + "," + uart_databits + "," + uart_stopbits + ","
					+ uart_parity +",NFC"+ "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());

			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);

		}
	}
	
	/**
	 * The reply parameter must have four fields, or a single field. An id other than A, B or C
	 * fails only after the exchange has finished. A protocol of "None" resets port to 0 and ip and
	 * mode to "". Any other protocol fills port, ip and mode from fields two to four.
	 */
	public void cmdReadSocket(final DevCmdCB cb, final String sockId) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+SOCK" + sockId + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						String []splits = strPara.split(",");
						if (splits.length != 4 && splits.length != 1) {
							cmdCallback(cb, false);
							return;
						}
						
						DevSocket sock = null;
						if (sockId.equals("A")) {
							sock = socketA;
						}else if (sockId.equals("B")) {
							sock = socketB;
						}else if (sockId.equals("C")) {
							sock = socketC;
						}else {
							cmdCallback(cb, false);
							return;
						}
					
						sock.protocol = splits[0];
						if (!sock.protocol.equals("None")) {
							sock.port = Integer.parseInt(splits[1]);
							sock.ip = splits[2];
							sock.mode = splits[3];
						}else {
							sock.port = 0;
							sock.ip ="";
							sock.mode ="";
						}
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}

	public void cmdSetSocket(final DevCmdCB cb, String sockId) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		DevSocket sock = null;
		
		if (sockId.equals("A")) {
			sock = socketA;
		}else if (sockId.equals("B")) {
			sock = socketB;
		}else if (sockId.equals("C")) {
			sock = socketC;
		}else {
			return;
		}

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+SOCK" + sockId +"="+ sock.protocol;
			if (sock.protocol.equals("None")) {
				cmd += "\n";
			}else if (sock.protocol.equals("UDP")) {
				cmd +="," + sock.port+","+sock.ip + "\n";
			}else {
				cmd += "," + sock.port+","+sock.ip+","+sock.mode + "\n";
			}
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			// Sends the byte count from getBytes rather than the character count, so ip or mode
			// text with multi-byte characters goes out whole. The other value-carrying set
			// commands below do the same.
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);

			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);

		}
	}
	
	/**
	 * Stores the raw parameter text; updateNetWorkState later tests it with EUtil.isNumber to
	 * decide whether CIMI and CCID need reading again.
	 */
	public void cmdReadCimi(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+CIMI\n";
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						cimi_string = strPara;
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * Same exchange as cmdReadCimi, but sends AT+CGSN and stores the parameter in cgsn_string.
	 */
	public void cmdReadCgsn(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+CGSN\n";
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						cgsn_string = strPara;
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * Sends AT+CCID and stores the parameter text in ccid_number.
	 */
	public void cmdReadCcid(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+CCID\n";
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						ccid_number = strPara;
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}

	/**
	 * A parameter with exactly two comma fields updates network_state and network_rsi. Any other
	 * field count still reports true and leaves both fields unchanged, so a reply without a comma
	 * is not treated as a failure.
	 */
	public void cmdReadGslq(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+GSLQ\n";
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						String []splits = strPara.split(",");
						if (splits.length == 2) {
							network_state = splits[0];
							network_rsi = Integer.parseInt(EUtil.removeHeadBlank(splits[1])); 
							cmdCallback(cb, true);
						}else {
							cmdCallback(cb, true);
						}
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * Success here is silence. It sends a bare newline and reads with uartRead at 1. A null or
	 * empty read is taken as success and clears inCmd. Any data at all reports false and leaves
	 * inCmd unchanged.
	 */
	public void cmdMoveCheck(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "\n";
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(1, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "Move check OK!");
						inCmd = false;
						cmdCallback(cb, true);
						return;
					}
					cmdCallback(cb, false);
				}
			}, 3);
			
		}
	}
	
	/**
	 * Stores the AT+WANN parameter text in wanIp.
	 */
	public void cmdReadWann(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+WANN\n";
			
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						wanIp = strPara;
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}

	/**
	 * Only a parameter of exactly "on", case-sensitive unlike the Modbus read, sets tcpLink true;
	 * anything else sets it false. An unknown id still reports true with no socket changed.
	 */
	public void cmdReadTcpLink(final DevCmdCB cb, final String sockId) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+TCP"+sockId+"LK" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						
						boolean lk = strPara.equals("on");
						if (sockId.equals("A")) {
							socketA.tcpLink = lk;
						}else if (sockId.equals("B")) {
							socketB.tcpLink = lk;
						}else if (sockId.equals("C")) {
							socketC.tcpLink = lk;
						}

						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * Sends AT+RELD; success needs a reply starting with "+ok", and no local field changes.
	 */
	public void cmdReload(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+RELD" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * When inCmd is false it reports true at once, with nothing sent and without cmdSendCheck, so
	 * even a disconnected link succeeds. Otherwise it sends AT+ENTM, and any outcome of the read,
	 * including no reply, clears inCmd and reports true.
	 */
	public void cmdEntm(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (!this.isIncmd()) {
			this.cmdCallback(cb, true);
			return;
		}
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+ENTM" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					inCmd = false;
					cmdCallback(cb, true);
				}
			}, 3);
			
		}
	}

	/**
	 * Any non-empty reply counts as success; its content is only logged.
	 */
	public void cmdUpgrade(final DevCmdCB cb, int size) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+UPGRADE";
			
			cmd += "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);

					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					cmdCallback(cb, true);
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * Stores the AT+APPVER parameter in appVersion; readConfig runs this as its fourteenth step.
	 */
	public void cmdAppVersion(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+APPVER"+ "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						appVersion = strPara;
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}


				}
			}, 3);
			
		}
	}
	
	/**
	 * Stores the AT+VER parameter in version; readConfig does not call this.
	 */
	public void cmdVersion(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+VER"+ "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						version = strPara;
						
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}


				}
			}, 3);
			
		}
	}
	
	/**
	 * Sends a bare "AT+" as a probe; it succeeds only on a "+ok" reply and changes no field.
	 */
	public void cmdEmpty(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}
	
	/**
	 * For example, time 30, length 4 and text "ping" give "AT+HEART=30,4,ping\n", and a length of
	 * 0 gives "AT+HEART=None\n". heartBeatStr is sent as is, so a comma inside it adds a field.
	 */
	public void cmdSetHeartBeat(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "";
			if (heartBeatLen <= 0) {
				cmd = "AT+HEART=None"+"\n";
			}else {
				cmd = "AT+HEART="+heartBeatTime+","+heartBeatLen+","+heartBeatStr+"\n";
			}
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			
			if (cmd.length() <= 0) {
				return;
			}
			
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}
	
	/**
	 * With three or more fields, the first two are parsed as integers and the third is kept as
	 * text; further fields are dropped. Fewer fields, such as the parameter "None", reset the
	 * three fields to 0, 0 and "". For example, "30,4,ping" gives 30, 4 and "ping".
	 */
	public void cmdReadHeartBeat(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+HEART" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						String []splits = strPara.split(",");
						if (splits.length >= 3) {
							heartBeatTime = Integer.parseInt(splits[0]);
							heartBeatLen = Integer.parseInt(splits[1]);
							heartBeatStr = splits[2];
						}else {
							heartBeatTime = 0;
							heartBeatLen = 0;
							heartBeatStr = "";
						}
						
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}

	/**
	 * A non-zero loginLen sends length and data, so 3 and "abc" give "AT+LOGIN=3,abc\n"; zero
	 * sends "AT+LOGIN=None\n".
	 */
	public void cmdSetLogin(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+LOGIN=";
			if (this.loginLen != 0) {
				cmd += this.loginLen+","+this.loginData+"\n";
			}else {
				cmd += "None"+"\n";
			}
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}
	
	/**
	 * One field clears the login, and so does an empty parameter, since split on "" yields one
	 * element. Two or more fields parse the first as the length, keep the second as the data and
	 * drop the rest.
	 */
	public void cmdReadLogin(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+LOGIN" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						String []splits = strPara.split(",");
						if (splits.length == 1) {
							loginLen = 0;
							loginData = "";
						}else if (splits.length >= 2){
							loginLen = Integer.parseInt(splits[0]);
							loginData = splits[1];
						}
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}
	
	/**
	 * Sends AT+WSMAC and stores the parameter text in mac.
	 */
	public void cmdReadMac(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+WSMAC" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara= strRpl.substring(4, strRpl.length() - 4);
						mac = strPara;
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}
	
	/**
	 * A key_len of 0 sends "NONE" in upper case, unlike the "None" used by the heartbeat and login
	 * setters; otherwise it sends "length,key".
	 */
	public void cmdSetEncrypt(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+XORENCRYPT=";
			if (this.key_len != 0) {
				cmd += this.key_len+","+this.key_str+"\n";
			}else {
				cmd += "NONE"+"\n";
			}
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}

	/**
	 * Parses the key the same way cmdReadLogin parses the login: one field clears it, and two or
	 * more fill length and text.
	 */
	public void cmdReadEncrypt(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+XORENCRYPT" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						
						String []splits = strPara.split(",");
						if (splits.length == 1) {
							key_len = 0;
							key_str = "";
						}else if (splits.length >= 2){
							key_len = Integer.parseInt(splits[0]);
							key_str = splits[1];
						}
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}

	
	/**
	 * Sends "on" or "off" from modbusEn and accepts any reply starting with "+ok".
	 */
	public void cmdSetModbusProto(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+MODBUSPROTO=";
			cmd += modbusEn ? "on":"off";
			cmd +="\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
				}
			}, 3);
			
		}
	}
	
	/**
	 * Any parameter other than "on", ignoring case, sets modbusEn false.
	 */
	public void cmdReadModbusProto(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+MODBUSPROTO" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
						String strPara = strRpl.substring(4, strRpl.length() - 4);
						if (strPara.equalsIgnoreCase("on")) {
							modbusEn = true;
						}else {
							modbusEn = false;
						}
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}
	
	/**
	 * A null key sends the END marker. Any other key is sent only if kvList holds it, so
	 * cmdGetHisPara must have filled the list first. For a key not in the list nothing is sent and
	 * cb is not called. Both sending paths report true whatever the reply, and neither clears
	 * inCmd.
	 */
	public void cmdSetHisPara(final String key, final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		if (this.cmdSendCheck(cb)) {
			if (key == null) {
				cmd = "AT+FLSPARA=END"+"\n";
				ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
				uartReadClean();
				itf.uartSend(cmd.getBytes(), cmd.length());
				
				isBusy = true;
				itf.uartRead(readTimeout, new SerialReadCB() {
					@Override
					public void cb(int state, ByteBuffer buffer) {
						isBusy = false;
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						
						ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
						cmdCallback(cb, true);
					}
				}, 3);
			}else {
				KeyValue kv = findKeyValue(key);
				if (kv != null) {
					cmd = "AT+FLSPARA=";
					// The stored type is 0 to 3 and the wire type is 1 to 4, the inverse of the
					// mapping in cmdGetHisPara. A number sends the integer, both string types send
					// the string, and a boolean sends 1 or 0.
					cmd += kv.key+","+(kv.type + 1)+",";
					// A number sends valueInt, and a boolean true is sent as "1".
					if (kv.type == KeyValue.TYPE_NUMBER) {
						cmd += kv.valueInt;
					}else if (kv.type == KeyValue.TYPE_STRHEX || kv.type == KeyValue.TYPE_STRSTR) {
						cmd += kv.valueStr;
					}else {
						cmd += kv.valueBool ? "1":"0" ;
					}
					cmd += "\n";
					ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
					uartReadClean();
					itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
					
					isBusy = true;
					itf.uartRead(readTimeout, new SerialReadCB() {
						@Override
						public void cb(int state, ByteBuffer buffer) {
							isBusy = false;
							String strRpl = EUtil.getString(buffer);
							strRpl = preProcess(strRpl);
							
							ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
							cmdCallback(cb, true);
						}
					}, 3);
				}
			}
		}
	}
	
	/**
	 * The list is replaced before cmdSendCheck, so even a refused call leaves kvList empty. On a
	 * "+ok" reply, the whole reply is split on CRLF and lines equal to "+ok" are skipped. Every
	 * other line needs exactly three comma fields: key, type and value. Types "1" to "4" map to
	 * number (through EUtil.strToInt), STRSTR, STRHEX and boolean. For example, "k,4,1" becomes a
	 * boolean true, while "k,2,a,b" has four fields and is skipped.
	 */
	public void cmdGetHisPara(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();
		
		kvList = new ArrayList<KeyValue>();
		
		if (this.cmdSendCheck(cb)) {
			cmd = "AT+FLSPARA" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(int state, ByteBuffer buffer) {
					isBusy = false;
					if (buffer == null || buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:Failed!");
						inCmd = false;
						cmdCallback(cb, false);
						return;
					}
					String strRpl = EUtil.getString(buffer);
					strRpl = preProcess(strRpl);
					
					ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);
					if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
						String []splits = strRpl.split("\r\n");
						if (splits.length > 0) {
							for (int i = 0; i < splits.length; i++) {
								if (splits[i].equals("+ok")) {
									continue;
								}

								String [] kv = splits[i].split(",");
								if (kv.length == 3) {
									if (kv[1].equals("1")) {
										kvList.add(new KeyValue(kv[0], KeyValue.TYPE_NUMBER, EUtil.strToInt(kv[2])));
									}else if (kv[1].equals("2")) {
										kvList.add(new KeyValue(kv[0], KeyValue.TYPE_STRSTR, kv[2]));
									}else if (kv[1].equals("3")) {
										kvList.add(new KeyValue(kv[0], KeyValue.TYPE_STRHEX, kv[2]));
									}else if (kv[1].equals("4")) {
										// Only the value "0" makes false; any other text, such as
										// "1" or "yes", makes true.
										kvList.add(new KeyValue(kv[0], KeyValue.TYPE_BOOLEAN, !kv[2].equals("0")));
									}
								}
							}
						
						}
						
						cmdCallback(cb, true);
					}else {
						cmdCallback(cb, false);
					}
					
				}
			}, 3);
			
		}
	}


	/**
	 * Sends AT+Z without clearing input, without setting isBusy and without reading. It then
	 * clears inCmd and reports true at once, whether or not the module answered.
	 */
	public void cmdRestart(final DevCmdCB cb) {
		String cmd;
		SerialItf itf = SerialItf.sharedInstance();

		if (this.cmdSendCheck(cb)) {
			cmd = "AT+Z" + "\n";
			ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
			
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			inCmd = false;
			
			cmdCallback(cb, true);
		
			
		}
	}
	
	/**
	 * Lets every method accept a null cb; the result is then simply dropped.
	 */
	private void cmdCallback(DevCmdCB cb, boolean state) {
		if (cb != null) {
			cb.cb(state);
		}
	}
	
	/**
	 * Checks the connection first, then isBusy. Each refusal logs its reason and reports false to
	 * cb, so a caller that gets false back must return without sending.
	 */
	private boolean cmdSendCheck(DevCmdCB cb) {
		SerialItf itf = SerialItf.sharedInstance();
		if (itf.isConnected()) {
			if (!isBusy) {
				return true;
			}
			ELog.Log(ELog.SCREENLOG, "Uart is busy!");
			cmdCallback(cb, false);
			return false;
		}else {
			ELog.Log(ELog.SCREENLOG, "Uart is not connected!");
			cmdCallback(cb, false);
			return false;
		}
	}
	
	/**
	 * Reads with timeout 0, no callback and a zero last argument. Each ordinary command calls it
	 * just before sending, because its reply handler takes whatever the next read returns.
	 */
	private void uartReadClean() {
		SerialItf itf = SerialItf.sharedInstance();
		itf.uartRead(0, null, 0);
	}
	
	/**
	 * Variant using uartReadMS at 500, called before the handshake sends.
	 */
	private void uartReadCleanFast() {
		SerialItf itf = SerialItf.sharedInstance();
		itf.uartReadMS(500, null, 0);
	}
	
	/**
	 * Cuts everything before the first "+ok", so "xx+ok=1" becomes "+ok=1". A reply with no "+ok"
	 * becomes "", which fails every prefix check, so the command reports false.
	 */
	private String preProcess(String strRpl) {
		int pos = strRpl.indexOf("+ok");
		if (pos < 0) {
			return "";
		}
		strRpl = strRpl.substring(pos);
		return strRpl;
	}
	
	/**
	 * If the wait is interrupted, the stack trace is printed and the method returns without a
	 * permit; checkDevice then returns whatever checkDeviceOK holds at that moment.
	 */
	private void doLock(Semaphore sem) {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases only when no permit is available, which keeps the count at one or below. A second
	 * release therefore cannot let the next checkDevice pass before its own callback runs.
	 */
	private void doUnlock(Semaphore sem) {
		if (sem.availablePermits() <= 0) {
			sem.release();
		}
	}

}
