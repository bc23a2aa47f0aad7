/*
 * Runs on the given looper and turns card-reader and sync-chain messages into changes on the
 * shared controller, EventBus status strings and follow-up calls. A successful read copies the
 * card fields and any thumbprints into controller.cardInfo. It then either registers the card
 * through doRegisterIdcardInfo or, when idcardNo is set and differs from the card, disconnects
 * after 500 ms. Codes 80000001 to 80000004 schedule the next sync step through
 * controller.uiHandler, and 80000002 ends the chain with a disconnect.
 */
package com.cynerix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cynerix.cardreader.CardReader;
import com.cynerix.cardreader.IdentityCard;
import com.cynerix.cardreader.ReadResult;
import de.greenrobot.event.EventBus;

import java.util.Date;

final class BleConnHandler extends Handler {
	final BleConnController controller;

	/**
	 * handleMessage runs on the thread of the looper given here and works only on the fields of
	 * controller; the handler keeps no state of its own.
	 */
	BleConnHandler(final BleConnController controller, final Looper mainLooper) {
		super(mainLooper);
		this.controller = controller;
	}

	@Override
	public final void handleMessage(final Message message) {
		super.handleMessage(message);
		BleLog.d("BleConnCtrl", "msg=" + message.what);
		switch (message.what) {
		// 易速读卡指令发送中
		case CardReader.CONNET_BASE_SERVER:
		case CardReader.CONNET_READ_SERVER:// 易速
		case CardReader.READ_START:// 易速
			// cardReadFlag keeps the "reading, don't move the card" notice to one post per read,
			// even when these messages arrive repeatedly.
			if (!controller.cardReadFlag) {
				EventBus.getDefault().post(controller.actionType + "====正在读卡，请勿移动身份证");
				controller.cardReadFlag = true;
			}
			break;
		// 易速读卡结果
		case CardReader.READ_SUC: {
			// Passthrough is left, and the read timeout cancelled, only when isYisuProcessing is
			// set. The disable command is built with controller.mKey.
			if (controller.isYisuProcessing) {
				BleLog.w("BleConnCtrl", "退出透传模式4...");
				// 退出透传
				controller.bleService.writeData(CommandBuilder.getInstance().buildDisableCommand(controller.mKey));
				controller.cancelReadTimeout();
			}

			BleLog.d("BleConnCtrl", "自己的解码服务器");
			final ReadResult result = (ReadResult) message.obj;
			// Status 90 is the only status treated as success. Every other status, and a null result,
			// goes to the failure branch.
			if (result != null && result.getStatus() == 90) {
				EventBus.getDefault().post(controller.actionType + "====读卡成功...");
				BleLog.d("BleConnCtrl", "读卡成功");
				final IdentityCard card = result.getCard();
				final StringBuilder sb = new StringBuilder();
				sb.append(card.getName());
				sb.append("\n");
				sb.append(card.getCardNo());
				sb.append("\n");
				BleLog.d("BleConnCtrl",
						card.getName() + "\n" + card.getCardNo() + "\n" + card.getAddress() + "\n" + card.getSex() + "\n"
								+ "getPeriod:" + card.getPeriod() + "\n" + card.getEthnicity() + "\n" + "getEthnicity:"
								+ card.getBirth() + "\n" + card.getAuthority() + "\n" + "getAuthority:" + card.getDN()
								+ "\n");
				// Only a count of 1 or 2 adds print lines. One print also includes its raw data
				// from getFp1, two prints list only names and qualities, and any other count adds
				// nothing.
				if (card.getFpCount() == 1) {
					sb.append("指纹1：" + card.getFpName1() + " 质量：" + card.getFpQuality1() + "," + card.getFp1());
					sb.append("\n");
				} else if (card.getFpCount() == 2) {
					sb.append("指纹1：" + card.getFpName1() + " 质量：" + card.getFpQuality1());
					sb.append("\n");
					sb.append("指纹2：" + card.getFpName2() + " 质量：" + card.getFpQuality2());
					sb.append("\n");
				}

				Log.i("BleConnCtrl",
						"getFpName1=" + card.getFpName1() + " " + "getFpName2=" + card.getFpName2());
				// A left-hand print fills leftThumbName, leftThumbData and leftThumbQuality, and a
				// right-hand print fills rightThumbName, rightThumbData and rightThumbQuality.
				// Base64.NO_WRAP gives output without line breaks.
				if (!TextUtils.isEmpty(card.getFpName1())) {
					// 左手
					if (card.getFpName1().contains("左手")) {
						controller.leftThumbName = "左手大拇指";

						final byte[] bytes = Base64.encode(HexUtil.hexStringToBytes(card.getFp1()), Base64.NO_WRAP);
						controller.leftThumbData = new String(bytes);
						controller.leftThumbQuality = card.getFpQuality1() + "";
					}
					// 右手
					else if (card.getFpName1().contains("右手")) {
						controller.rightThumbName = "右手大拇指";

						final byte[] bytes = Base64.encode(HexUtil.hexStringToBytes(card.getFp1()), Base64.NO_WRAP);
						controller.rightThumbData = new String(bytes);
						controller.rightThumbQuality = card.getFpQuality1() + "";
					}
				}

				// Print 2 is checked after print 1, so if both names hold the same hand, that
				// hand's fields end up with print 2's data. A name containing neither hand string
				// leaves the thumb fields untouched, and since they are not cleared here, earlier
				// values stay.
				if (!TextUtils.isEmpty(card.getFpName2())) {
					// 左手
					if (card.getFpName2().contains("左手")) {
						controller.leftThumbName = "左手大拇指";

						final byte[] bytes = Base64.encode(HexUtil.hexStringToBytes(card.getFp2()), Base64.NO_WRAP);
						controller.leftThumbData = new String(bytes);
						controller.leftThumbQuality = card.getFpQuality2() + "";
					}
					// 右手
					else if (card.getFpName2().contains("右手")) {
						controller.rightThumbName = "右手大拇指";

						final byte[] bytes = Base64.encode(HexUtil.hexStringToBytes(card.getFp2()), Base64.NO_WRAP);
						controller.rightThumbData = new String(bytes);
						controller.rightThumbQuality = card.getFpQuality2() + "";
					}
				}
				// Both branches record the same card fields. The thumb names, data and qualities
				// go into cardInfo only when leftThumbName or rightThumbName is non-empty.
				if (TextUtils.isEmpty(controller.leftThumbName) && TextUtils.isEmpty(controller.rightThumbName)) {
					controller.cardInfo.clear();

					// record
					controller.cardInfo.uid = controller.uid;
					controller.cardInfo.dnCode = controller.dnCode;
					controller.cardInfo.name = card.getName();
					controller.cardInfo.cardNo = card.getCardNo();
					controller.cardInfo.imageBytes = card.getImageByte();
					controller.cardInfo.period = card.getPeriod();
					controller.cardInfo.address = card.getAddress();
					controller.cardInfo.birth = card.getBirth();
					controller.cardInfo.ethnicity = card.getEthnicity();
					controller.cardInfo.authority = card.getAuthority();
					controller.cardInfo.sex = card.getSex();
				} else {
					controller.cardInfo.clear();

					// record
					controller.cardInfo.uid = controller.uid;
					controller.cardInfo.dnCode = controller.dnCode;
					controller.cardInfo.name = card.getName();
					controller.cardInfo.cardNo = card.getCardNo();
					controller.cardInfo.imageBytes = card.getImageByte();
					controller.cardInfo.period = card.getPeriod();
					controller.cardInfo.address = card.getAddress();
					controller.cardInfo.birth = card.getBirth();
					controller.cardInfo.ethnicity = card.getEthnicity();
					controller.cardInfo.authority = card.getAuthority();
					controller.cardInfo.sex = card.getSex();
					controller.cardInfo.lastCardInfo = controller.leftThumbName;
					controller.cardInfo.rightThumbName = controller.rightThumbName;
					controller.cardInfo.lastErrorMessage = controller.leftThumbData;
					controller.cardInfo.rightThumbData = controller.rightThumbData;
					controller.cardInfo.extraData = controller.leftThumbQuality;
					controller.cardInfo.notes = controller.rightThumbQuality;
				}

				// The elapsed time is lastActionTime minus processYisuStartTime in milliseconds,
				// e.g. a start at 1000 and an end at 3450 give 2450. processYisuStartTime must
				// already be set when a status-90 result arrives.
				controller.lastActionTime = new Date();
				controller.summary = "姓名：" + card.getName() + "\n" + "身份证：" + card.getCardNo() + "\n" + "有效期："
						+ card.getPeriod() + "\n" + "耗时："
						+ (controller.lastActionTime.getTime() - controller.processYisuStartTime.getTime());

				// An empty idcardNo skips the check and registers any card. Otherwise the card
				// number must match ignoring case, e.g. a trailing x against X. A mismatch posts a
				// notice, and disconnect runs 500 ms later on uiHandler.
				if (!TextUtils.isEmpty(controller.idcardNo) && !card.getCardNo().equalsIgnoreCase(controller.idcardNo)) {
					BleLog.w("BleConnCtrl",
							"人证不符 idcardNo=" + controller.idcardNo + " card.getCardNo()=" + card.getCardNo());
					EventBus.getDefault().post(controller.actionType + "====授权身份证人证不符");
					controller.uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BleLog.d("BleConnCtrl", "======processYisuNew failed 1! disconnect called======");
							controller.disconnect();
						}
					}, 500);
				} else {
					controller.doRegisterIdcardInfo(controller.uid, controller.dnCode);
				}
			} else {
				// An authIdcardNeedRealName of "1", in any case, makes the read mandatory:
				// handleReadCardFailed runs, the failure is posted, and disconnect follows after
				// 500 ms. Otherwise registration still goes ahead, without cardInfo being updated,
				// when both uid and dnCode are set.
				if ("1".equalsIgnoreCase(controller.authIdcardNeedRealName)) {
					controller.handleReadCardFailed();
					// A null result posts an empty reason instead of calling getMessage.
					EventBus.getDefault().post(controller.actionType + "====读卡失败:" + (result == null ? "" : result.getMessage()));
					controller.uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BleLog.d("BleConnCtrl",
									"======processYisuNew failed 2! disconnect called======");
							controller.disconnect();
						}
					}, 500);
				} else {
					if (!TextUtils.isEmpty(controller.uid) && !TextUtils.isEmpty(controller.dnCode)) {
						controller.doRegisterIdcardInfo(controller.uid, controller.dnCode);
					} else {
						EventBus.getDefault().post(controller.actionType + "====读卡失败:" + (result == null ? "" : result.getMessage()));
						controller.uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								BleLog.d("BleConnCtrl", "======processYisu failed! disconnect called======");
								controller.disconnect();
							}
						}, 500);
					}
				}
			}
		}
			break;
		// 读卡通讯进度动画
		case CardReader.READ_PROCESSING: {
			// step grows by one per message, and its remainder mod 4 picks one of four spinner
			// frames. For example, step 5 gives 1 and the "/" frame, and step 8 gives 0 and "|". A
			// negative step gives a negative remainder, so no branch matches and an empty string
			// is posted.
			controller.step++;
			String pre = "";
			if (controller.step % 4 == 1) {
				pre = "读卡通讯中.../...";
			} else if (controller.step % 4 == 2) {
				pre = "读卡通讯中...-...";
			} else if (controller.step % 4 == 3) {
				pre = "读卡通讯中...\\...";
			} else if (controller.step % 4 == 0) {
				pre = "读卡通讯中...|...";
			}
			EventBus.getDefault().post(pre);
		}
			break;
		// 读卡错误
		case CardReader.ACCOUNT_VERIFY_FAIL:
		case CardReader.SERVER_CONNECT_FAIL:
		case CardReader.IDCARD_ANALYSIS_FAIL:
		case CardReader.READ_FAIL: {
			// For these four codes, obj is cast to String. A null obj posts "读卡失败null", since %s
			// renders null that way.
			final String errorMessage = (String) message.obj;
			EventBus.getDefault().post(String.format("读卡失败%s", errorMessage));
			break;
		}
		// NEXT_LOCK_PWD_SYNC
		case 80000001: {
			BleLog.d("BleConnCtrl", "##commandHandler NEXT_LOCK_PWD_SYNC:" + message.what);
			// When lockPwdNeedUpdate is false, this message schedules nothing further.
			if (controller.lockPwdNeedUpdate) {
				controller.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						controller.doGetLockPwdSyncInfo();
					}
				}, 500);
			}
			break;
		}
		// NEXT_DISCONNECT
		case 80000002: {
			EventBus.getDefault().post(controller.actionType + "====数据同步成功");
			BleLog.d("BleConnCtrl", "##commandHandler NEXT_DISCONNECT:" + message.what);
			controller.disconnect();
			break;
		}
		// NEXT_LONG_LOCK_PWD_SYNC
		case 80000003: {
			BleLog.d("BleConnCtrl", "##commandHandler NEXT_LONG_LOCK_PWD_SYNC:" + message.what);
			// An unsupported lockVer skips the long-password step and sends 80000002 to uiHandler
			// at once instead of after 500 ms.
			if (LockManager.isVersionSupported(controller.lockVer)) {
				controller.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						controller.doGetLongLockPwdSyncInfo();
					}
				}, 500);
			} else {
				controller.uiHandler.sendEmptyMessage(80000002);
			}
			break;
		}
		case 80000004: {
			controller.doSyncTime();
			break;
		}
		default:
			break;
		}
	}
}
