/*
 * Binds one list row per chat conversation, showing the peer's nickname and avatar, an unread
 * badge, a preview of the last message and its time. The numeric user name is looked up in the
 * local MartDatabaseHelper store. If no nickname is stored there, the row is blanked and a
 * REQBUYINFO request for that id is sent on a new thread to the handler the caller passed in.
 * getMessageDigest turns the last message into preview text, and deleteItem fades a row out and
 * then redraws the list.
 */
package com.example.timemarket.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.example.timemarket.R;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.SmileUtils;
import com.example.timemarket.database.MartDatabaseHelper;
import com.example.timemarket.threads.ThreadUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {

	private Context context;
	private Handler handler;
	private LayoutInflater inflater;
	private Animation animation;
	private Button btn_del;
	private View view;
	/**
	 * This is the local user store that turns a conversation's user name into a nickname and
	 * avatar.
	 */
	private MartDatabaseHelper helper;

	public ChatAllHistoryAdapter(Context context, int textViewResourceId,
			List<EMConversation> objects, Handler handler) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		// One animation instance is shared by every deleteItem call.
		animation = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
		helper = new MartDatabaseHelper(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.row_chat_history, parent, false);
		}

		// The holder is read from the tag instead of relying on convertView being null, so an
		// untagged row still gets one.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unreadLabel = (TextView) convertView
					.findViewById(R.id.unread_msg_number);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.list_item_layout = (LinearLayout) convertView.findViewById(R.id.list_item_layout);
			holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
			convertView.setTag(holder);
		}
		//交替背景颜色
		if(position%2==0){
			// Even positions get the plain background and odd ones the grey one, so rows 0, 2, 4
			// alternate with rows 1, 3, 5.
			holder.list_item_layout.setBackgroundResource(R.drawable.mm_listitem);
		}else{
			holder.list_item_layout.setBackgroundResource(R.drawable.mm_listitem_grey);
		}
		// 获取与此用户/群组的会话
		EMConversation conversation = getItem(position);
		// 获取用户username或者群组groupid
		String username = conversation.getUserName();
		
		boolean isGroup = false;
		if (!isGroup) {
			// Conversation user names must be numeric user ids. A non-numeric name throws
			// NumberFormatException here.
			int userid = Integer.parseInt(username);
			MyUser user = helper.getUserById(userid);
			// A missing nickname means the user is not stored locally. Each getView call for such
			// a user starts another lookup thread.
			if (user.getNickName() == null) {
				// A recycled row still shows the previous user until this one arrives.
				holder.name.setText("");
				holder.avatar.setTag(null);
				holder.avatar.setImageDrawable(null);
				JSONObject sendData = new JSONObject();
				try {
					sendData.put("buyerId", username);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new Thread(new ThreadUtil(handler, sendData, ThreadUtil.REQBUYINFO)).start();
			} else {
				holder.name.setText(user.getNickName());
				// ImageManager2 loads the avatar into the view, with headpic_default as the
				// default image.
				ImageManager2.from(getContext()).displayImage(holder.avatar, user.getAvatar(),
						R.drawable.headpic_default);
			}
		}
		// INVISIBLE, not GONE, keeps the badge's space, so the row's layout does not shift when
		// the count disappears.
		if (conversation.getUnreadMsgCount() > 0) {
			// show unread message count
			holder.unreadLabel.setText(String.valueOf(conversation
					.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			// hide unread message count
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		// The preview and time are written only when the conversation holds at least one message.
		if (conversation.getMsgCount() != 0) {
			// show the content of latest message
			EMMessage lastMessage = conversation.getLastMessage();
			// Only text runs through the smiley conversion; images and voice get fixed labels, and
			// the other types their digest.
			switch(lastMessage.getType()){
			case TXT:
				holder.message.setText(SmileUtils.getSmiledText(getContext(),
						getMessageDigest(lastMessage, (this.getContext()))),
						BufferType.SPANNABLE);
				break;
			case IMAGE:
				holder.message.setText("[图片]");
				break;
			case VOICE:
				holder.message.setText("[语音]");
				break;
			default:
				holder.message.setText(getMessageDigest(lastMessage, getContext()));
				break;
			}
			holder.time
					.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
		}

		return convertView;
	}
	/**
	 * Plays the fade-out on the given row view and redraws the list when it ends. It removes
	 * nothing itself, so the redraw shows whatever the backing list holds at that moment. The
	 * listener is set on the shared animation after it starts, replacing any listener from an
	 * earlier call.
	 */
	public void deleteItem(View view,final int position) {
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				notifyDataSetChanged();
			}
		});
		
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		case TXT: // 文本消息
			// A text message carrying the boolean attribute is_voice_call gets the voice_call
			// string in front of its text.
			if (!message.getBooleanAttribute("is_voice_call", false)) {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = txtBody.getMessage();
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = getStrng(context, R.string.voice_call) + txtBody.getMessage();
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			// An image digest is the picture label followed by the image's file name.
			digest = getStrng(context, R.string.picture) + imageBody.getFileName();
			break;
		case FILE: // 普通文件消息
			digest = getStrng(context, R.string.file);
			break;
		// Any type other than text, image or file, voice included, gives an empty digest after a
		// line on standard error. getView sets its own labels for voice and image, so it never
		// needs this digest for them.
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}
	/**
	 * Resolves a string resource through the context that is passed in.
	 */
	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * Caches a row's child views in the row's tag, so the findViewById lookups run once per
	 * inflated row.
	 */
	private static class ViewHolder {
		TextView name;
		TextView message;
		TextView time;
		ImageView avatar;
		View msgState;
		TextView unreadLabel;
		LinearLayout list_item_layout;
		Button btn_del;
	}
}
