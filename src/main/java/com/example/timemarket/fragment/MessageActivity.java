/*
 * Lists chat conversations that have at least one message, newest last message first, rebuilt from
 * the chat service on every resume and on pull-to-refresh. The adapter gets this fragment's
 * handler and posts a profile reply for any chat partner missing from the local user table; the
 * handler stores that user and redraws the list. A tap looks the partner up locally by numeric id
 * and opens the chat screen.
 */
package com.example.timemarket.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.example.timemarket.R;
import com.example.timemarket.activity.ChatActivity;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.adapter.ChatAllHistoryAdapter;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.common.NetworkUtil;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.database.MartDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息页：聊天会话列表
 */
@SuppressLint("ValidFragment")
public class MessageActivity extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	private Context context;
	private View rl_error_item;
	private SwipeRefreshLayout mSwipeLayout;
	private ListView list;
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	private ChatAllHistoryAdapter adapter;
	private MartDatabaseHelper helper;

	public MessageActivity() {
	}

	public MessageActivity(Context context) {
		this.context = context;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Recreated by the system through the no-argument constructor: the context comes from here.
		if (this.context == null) {
			this.context = context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversation_history, container, false);
		rl_error_item = view.findViewById(R.id.rl_error_item);
		list = (ListView) view.findViewById(R.id.list);
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		helper = new MartDatabaseHelper(context);
		adapter = new ChatAllHistoryAdapter(context, R.layout.row_chat_history,
				conversationList, handler);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * 重新读取会话，按最后一条消息的时间排列
	 */
	public void refresh() {
		// adapter is created in onCreateView, so a call before the view exists does nothing.
		if (adapter == null) {
			return;
		}
		// The offline banner only reflects the network state; the list is rebuilt either way.
		rl_error_item.setVisibility(NetworkUtil.isNetworkAvailable(context) ? View.GONE
				: View.VISIBLE);
		// conversationList is the adapter's own list, so it is cleared and refilled in place
		// rather than replaced.
		conversationList.clear();
		for (EMConversation conversation : EMChatManager.getInstance()
				.getAllConversations().values()) {
			// Empty conversations are skipped, so each one sorted below has messages.
			if (conversation.getMsgCount() != 0) {
				conversationList.add(conversation);
			}
		}
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation c1, EMConversation c2) {
				long t1 = c1.getLastMessage().getMsgTime();
				long t2 = c2.getLastMessage().getMsgTime();
				// Newest first: t1=200 and t2=100 return -1, putting c1 ahead; comparing instead
				// of subtracting keeps a large time gap from overflowing the int result.
				return t1 == t2 ? 0 : (t1 > t2 ? -1 : 1);
			}
		});
		adapter.notifyDataSetChanged();
		if (MainActivity.instance != null) {
			// Updates the unread count on the main screen when one exists.
			MainActivity.instance.updateUnreadLabel();
		}
	}

	@Override
	public void onRefresh() {
		refresh();
		// refresh works synchronously, so the spinner can be stopped right after it.
		mSwipeLayout.setRefreshing(false);
	}

	/**
	 * 本地没有的聊天对象，列表通过请求16取回其资料，存入本地后重新显示
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what == 1 carries the reply JSON text under "data"; other messages are ignored, and
			// any parse failure is only logged.
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(msg.getData().getString("data"));
					if (jo.getInt("error") == ActionErrorCode.NO_ERROR) {
						JSONObject buyer = jo.getJSONObject("buyer");
						MyUser user = new MyUser();
						user.setUserId(buyer.getInt("id"));
						user.setNickName(buyer.getString("nickname"));
						// Backslashes in the avatar path become forward slashes, so img\a.png is
						// stored as img/a.png.
						user.setAvatar(buyer.getString("avatarSmall").replace("\\", "/"));
						helper.updateAddUser(user);
						// Redraws the rows after the user is stored.
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String username = adapter.getItem(position).getUserName();
		// Chat user names are user ids here, so the name is parsed as an int to find the partner's
		// saved nickname and avatar; a non-numeric name throws NumberFormatException.
		MyUser user = helper.getUserById(Integer.parseInt(username));
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("userId", username);
		intent.putExtra("nickname", user.getNickName());
		intent.putExtra("avatar", user.getAvatar());
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
}
