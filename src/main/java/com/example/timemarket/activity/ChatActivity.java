/*
 * One-to-one text chat with the user whose id comes in the "userId" extra. Messages come from the
 * chat SDK's conversation for that id. refresh copies the conversation's message list into
 * MessageAdapter and scrolls to the end; it runs on every resume and after each send. Sending
 * builds a text message and hands it to EMChatManager with a callback that only reports failure.
 * It then clears the input and refreshes at once, without waiting for delivery. Resuming the
 * screen also clears the conversation's unread count.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.example.timemarket.R;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.SmileUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单聊界面
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	// 聊天对象的用户id，即环信用户名
	private String toChatUsername;
	private String nickname;
	private String avatar;
	private EMConversation conversation;
	private ListView list;
	private EditText et_sendmessage;
	private MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		toChatUsername = getIntent().getStringExtra("userId");
		nickname = getIntent().getStringExtra("nickname");
		avatar = getIntent().getStringExtra("avatar");

		((TextView) findViewById(R.id.name)).setText(nickname);
		list = (ListView) findViewById(R.id.list);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);

		// conversation must be set here, before onResume, which resets its unread count and
		// refreshes from it.
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		adapter = new MessageAdapter();
		list.setAdapter(adapter);
	}

	/**
	 * 重新读取会话中的消息并滚动到最后一条
	 */
	private void refresh() {
		adapter.messages = conversation.getAllMessages();
		adapter.notifyDataSetChanged();
		// Selecting the last index brings the newest message into view.
		list.setSelection(adapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			sendText(et_sendmessage.getText().toString());
			break;
		case R.id.ib_back:
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		}
	}

	/**
	 * 发送文本消息，空消息不发送
	 */
	private void sendText(String content) {
		// Only an empty string is skipped. Whitespace-only text is still sent, since content is
		// not trimmed.
		if (content.length() == 0) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		// The receipt is the peer's user id from the intent.
		message.setReceipt(toChatUsername);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String error) {
				// runOnUiThread moves the toast onto the main thread, so it doesn't depend on
				// which thread runs the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Tool.ShowMessage(ChatActivity.this, "消息发送失败");
					}
				});
			}
		});
		et_sendmessage.setText("");
		// Refreshing right after sendMessage lets the list pick up the outgoing message from the
		// conversation.
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 打开会话即为已读
		conversation.resetUnreadMsgCount();
		refresh();
	}

	/**
	 * 会话中的文本消息：收到的在左，发出的在右
	 */
	private class MessageAdapter extends BaseAdapter {

		/**
		 * refresh replaces this list wholesale. It starts empty, so getCount works before the
		 * first resume.
		 */
		List<EMMessage> messages = new ArrayList<EMMessage>();

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two row types, received (0) and sent (1). The ListView only recycles a row
			// into a cell of the same type, so inflating only when convertView is null keeps the
			// layouts right.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).direct == EMMessage.Direct.RECEIVE ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						getItemViewType(position) == 0 ? R.layout.row_received_message
								: R.layout.row_sent_message, parent, false);
			}
			EMMessage message = getItem(position);
			// 与上一条相隔超过5分钟才显示时间
			TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			// A time header shows on the first message and wherever the gap to the previous
			// message exceeds 300000 ms. For example, messages at 10:00 and 10:04 share one
			// header, and a third at 10:10 gets its own.
			if (position == 0 || message.getMsgTime()
					- getItem(position - 1).getMsgTime() > 5 * 60 * 1000) {
				timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
				timestamp.setVisibility(View.VISIBLE);
			} else {
				timestamp.setVisibility(View.GONE);
			}
			ImageView iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			// Received rows show the peer's avatar from the intent. Sent rows show the current
			// user's picture from MyApplication.
			ImageManager2.from(ChatActivity.this).displayImage(iv_userhead,
					getItemViewType(position) == 0 ? avatar : MyApplication.currentUserHeadpic,
					R.drawable.headpic_default);
			TextView tv_chatcontent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			String text = "";
			// Messages that are not text render as empty text.
			if (message.getType() == EMMessage.Type.TXT) {
				text = ((TextMessageBody) message.getBody()).getMessage();
			}
			// SmileUtils turns the text into a spannable, and BufferType.SPANNABLE keeps its spans
			// on the view.
			tv_chatcontent.setText(SmileUtils.getSmiledText(ChatActivity.this, text),
					BufferType.SPANNABLE);
			return convertView;
		}
	}
}
