package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.bot.SendChatbotMsgTask;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自动回复问题 命令
 */
public final class CBAutoPlayerSendMsgCommand extends AbstractMsgCommand {

	private ArrayList<ChatMsg> tagList;
	private Long timeStamp;
	private String content;
	private String question;
	private String commentStatus;

	private String urlTitle;
	private String urlContent;

	private String url2Title;
	private String url2Content;
	private String url2Type;
	private String url2Id;

	private String actionStr;
	private String replyStr;
	private String replyType;

	private String alicekmType;
	private String alicekmId;

	private String originalData;
	
	private ResponseData url2Data;

	/**
	 * imgFlag must be non-null. It is sent only when it equals "1", and answer_type only for auto
	 * replies.
	 */
	public CBAutoPlayerSendMsgCommand(String msg, String imgFlag, boolean isAutoReply) {
		tagList = new ArrayList<ChatMsg>();

		content = "";
		question = "";
		commentStatus = "0";

		urlTitle = "";
		urlContent = "";

		url2Title = "";
		url2Content = "";
		url2Type = "";
		url2Id = "";

		actionStr = "";
		replyStr = "";
		alicekmType = "";
		alicekmId = "";

		originalData = "";

		param = new HashMap<String, Object>();
		param.put("msg", msg);
		if (imgFlag.equals("1")) {
			param.put("imgFlag", imgFlag);
		}
		if (isAutoReply == true) {
			param.put("answer_type", "wildcard");
		}
		commandName = "alice.message.chat";
	}

	@Override
	public void handleResponse(ResponseData resData) {
		// Cleared before the feedback check, so feedback responses reset it too.
		NetMQTT.isAutoSendMsg = false;
		if (resData.containsKey("feedback")) {
			// Feedback responses leave all parsed fields and the UI untouched.
			return;
		} else {
			// Cleared so tags don't pile up when one instance handles several responses.
			tagList.clear();
			originalData = resData.getOriginalData();
			parseResponseAliceKM(resData);
			parseResponseAliceKMWildcard(resData);
			parseResponseUrlAndTime(resData);
			parseResponseUrl2(resData);
			parseResponseAction(resData);
			parseResponseTag(resData);
			setNetResponseData();
		}
	}

	private void parseResponseAliceKM(ResponseData resData) {
		if (resData.containsKey("alicekm")) {
			ResponseData jsonObject = resData.getJsonObject("alicekm");
			// Without a type, the earlier alicekm values and commentStatus are kept. Only faq sets
			// commentStatus to "1".
			if (jsonObject != null && jsonObject.containsKey("type")) {
				alicekmType = jsonObject.getUtfString("type");
				alicekmId = jsonObject.getUtfString("id");
				if (jsonObject.getUtfString("type").equals("faq")) {
					commentStatus = "1";
				} else {
					commentStatus = "0";
				}
			}
		}
	}

	private void parseResponseAliceKMWildcard(ResponseData resData) {
		ResponseData jsonObject = resData.getJsonObject("alicekm");
		if (jsonObject != null) {
			String tempStr = jsonObject.getUtfString("type");
			if (tempStr != null && tempStr.equals("wildcard")) {
				replyType = "1";
			} else {
				replyType = "0";
			}
		} else {
			replyType = "0";
		}
	}

	private void parseResponseUrlAndTime(ResponseData resData) {
		content = resData.getUtfString("msg");
		question = resData.getUtfString("question");
		// Must be present, since setNetResponseData unboxes it with Long.toString.
		timeStamp = resData.getLong("timeMillis");
		ResponseData urlObj = resData.getJsonObject("url");
		// With no url object, urlTitle and urlContent keep their earlier values, which start
		// empty.
		if (urlObj != null) {
			urlTitle = urlObj.getUtfString("title");
			urlContent = urlObj.getUtfString("content");
		}
	}

	private void parseResponseUrl2(ResponseData resData) {
		url2Data = resData.getJsonObject("url2");
		if (url2Data != null) {
			url2Title = url2Data.getUtfString("title");
			url2Content = url2Data.getUtfString("content");
			url2Type = url2Data.getUtfString("type");
			url2Id = url2Data.getUtfString("id");
		}
	}

	private void parseResponseTag(ResponseData resData) {
		ResponseData tempObject;
		List<ResponseData> jsonArray = resData.getJsonArray("tags");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				tempObject = jsonArray.get(i);
				if (tempObject != null) {
					ChatMsg tagMsg = new ChatMsg();
					tagMsg.setTagName(tempObject.getUtfString("name"));
					tagMsg.setTagId(tempObject.getInt("id"));
					tagList.add(tagMsg);
				}
			}
		}
	}

	/**
	 * Joins entries with "|", keeping actions and replies index-aligned. For example,
	 * [{a,x},{b,y}] gives "a|b" and "x|y". The separator depends on the index, so a null last
	 * element leaves a trailing "|".
	 */
	private void parseResponseAction(ResponseData resData) {
		StringBuilder actionTempStr = new StringBuilder();
		StringBuilder replyTempStr = new StringBuilder();
		ResponseData tempObj;
		List<ResponseData> jsonArray = resData.getJsonArray("actions");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				tempObj = jsonArray.get(i);
				if (tempObj != null) {
					actionTempStr.append(tempObj.getUtfString("action"));
					if (i != jsonArray.size() - 1) {
						actionTempStr.append("|");
					}
					replyTempStr.append(tempObj.getUtfString("reply"));
					if (i != jsonArray.size() - 1) {
						replyTempStr.append("|");
					}
				}
			}
		}
		actionStr = actionTempStr.toString();
		replyStr = replyTempStr.toString();
	}

	private void setNetResponseData() {

		// 日志上传
		if (!CommonUtils.isEmpty(originalData)) {
			// Log upload runs on its own thread so the UI refresh is not delayed.
			SendChatbotMsgTask recMsgTask = new SendChatbotMsgTask(originalData);
			new Thread(recMsgTask).start();
		}

		Map<String, String> netResponseMap = new HashMap<String, String>();
		netResponseMap.put("timeStamp", Long.toString(timeStamp));

		netResponseMap.put("msg", content);

		netResponseMap.put("commentStatus", commentStatus);
		netResponseMap.put("urlTitle", urlTitle);
		netResponseMap.put("urlContent", urlContent);

		netResponseMap.put("url2Title", url2Title);
		netResponseMap.put("url2Content", url2Content);
		netResponseMap.put("url2Type", url2Type);
		netResponseMap.put("url2Id", url2Id);

		netResponseMap.put("actionStr", actionStr);
		netResponseMap.put("replyStr", replyStr);
		netResponseMap.put("replyType", replyType);

		netResponseMap.put("question", question);

		netResponseMap.put("alicekmType", alicekmType);
		netResponseMap.put("alicekmId", alicekmId);

		netResponseMap.put("originalData", originalData);

		// Only the last tag goes into the map. The full list is passed to the direct refresh.
		if (tagList != null && tagList.size() > 0) {
			ChatMsg chatMsg = tagList.get(tagList.size() - 1);
			netResponseMap.put("tagName", chatMsg.getTagName());
			netResponseMap.put("tagId", String.valueOf(chatMsg.getTagId()));
		}
		
		refreshMsgList(netResponseMap);

	}

	private void refreshMsgList(Map<String, String> netResponseMap) {

		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (chatActivity != null) {
			//添加SSI功能
			if (url2Data != null && !CommonUtils.isSame("9", url2Type)) {

				GetSSIInfoTask task = new GetSSIInfoTask(netResponseMap);
				Thread thread = new Thread(task, "窗口一");
				thread.start();
			} else {
				chatActivity.refreshMsgListFromServr(netResponseMap, tagList);
			}

		}

		if (fragment != null) {
			//添加SSI功能
			if (url2Data != null && !CommonUtils.isSame("9", url2Type)) {

				GetSSIInfoTask task = new GetSSIInfoTask(netResponseMap);
				Thread thread = new Thread(task, "窗口一");
				thread.start();
			} else {
				// 通知MainFragment更新界面
				fragment.refreshMsgListFromServr(netResponseMap, tagList);
			}
		}
	}
}
