/*
 * Renders a chat conversation in a single row layout that holds both a sent and a received bubble.
 * Each row shows one side by message direction and fills text, image or voice content by content
 * type. Status codes drive the sending spinner and the failure icon, and tapping a failure icon
 * hands the message to the screen's handler for resending. Each voice row gets a
 * VoicePlayClickListener, and the adapter remembers the last one started so that a new tap stops
 * it first. A weakly held handler, given to each listener, toggles progress bars, starts playback
 * or shows toasts. Image rows share a picture index, built by setImages, for the album screen.
 */
package com.belmenex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.bean.Album;
import com.belmenex.bean.MsgBen;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.speech.VoicePlayClickListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.util.JsonUtil;
import com.belmenex.util.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = "ChatMsgViewAdapter";
	private Context context;
	private LayoutInflater inflater;
	private List<MsgBen> Msgbean;
	private VoicePlayClickListener voiceplay = null;
	private Activity activity;
	private ImageUtil imageUtil;
	private JsonUtil jsonUtil;
	private My_Handler handler;
	private List<MsgBen> histMsg;
	private Handler ui_handler;
	private DisplayImageOptions options;
	/**
	 * Parses the message time strings. getView compares the times of consecutive rows with it, so
	 * each time must match this pattern, or that row's stamp keeps its old visibility.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.CHINA);

	/**
	 * Picture index keyed by position in the list given to setImages. It is handed whole to
	 * AlbumActivity when an image is tapped.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Album> picList = new HashMap<Integer, Album>();

	/**
	 * Holds the adapter only weakly, so queued messages do not keep it alive, and once the adapter
	 * is collected they are ignored. For obj: what 1 shows and what 2 hides the ProgressBar in it,
	 * 3 starts the VoicePlayClickListener in it, and 4 toasts the String in it on the adapter's
	 * activity.
	 */
	private static class My_Handler extends Handler {
		private WeakReference<BaseAdapter> baseAdpter;

		My_Handler(BaseAdapter baseAdpter) {
			this.baseAdpter = new WeakReference<BaseAdapter>(baseAdpter);
		}

		@Override
		public void handleMessage(Message msg) {

			ChatMsgViewAdapter adpter = (ChatMsgViewAdapter) this.baseAdpter
					.get();
			if (adpter != null) {
				switch (msg.what) {
				case 1:
					ProgressBar pb = (ProgressBar) msg.obj;
					if (pb != null) {
						pb.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					ProgressBar pb2 = (ProgressBar) msg.obj;
					if (pb2 != null) {
						pb2.setVisibility(View.GONE);
					}
					break;
				case 3:
					if (msg.obj instanceof VoicePlayClickListener) {
						VoicePlayClickListener vc = (VoicePlayClickListener) msg.obj;
						vc.onstart();
					}

					break;
				case 4:
					if (msg.obj instanceof String) {
						String reson = (String) msg.obj;
						Toast.makeText(adpter.activity, reson, Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
				}
			}

		}
	};

	/**
	 * The context must be an Activity, because it is cast here for toasts and voice playback; any
	 * other context throws ClassCastException.
	 */
	public ChatMsgViewAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.activity = (Activity) context;
		options = ImageCache.getOptions();
		imageUtil = new ImageUtil(context);
		jsonUtil = new JsonUtil();
		Msgbean = new ArrayList<MsgBen>();
		handler = new My_Handler(this);
	}

	public ChatMsgViewAdapter(Context context, List<MsgBen> Msgbean) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.activity = (Activity) context;
		this.Msgbean = Msgbean;
		options = ImageCache.getOptions();
		imageUtil = new ImageUtil(context);
		jsonUtil = new JsonUtil();
		handler = new My_Handler(this);
	}

	/**
	 * Must be set before any resend tap, because the failure-icon listener sends what 8 to this
	 * handler.
	 */
	public void setHandler(Handler ui_handler) {
		this.ui_handler = ui_handler;
	}

	/**
	 * Swaps the list without redrawing, so call refresh afterwards, or use setList, which does
	 * both.
	 */
	public void setData(List<MsgBen> Msgbean) {
		this.Msgbean = Msgbean;
	}

	public void setList(List<MsgBen> Msgbean) {
		this.Msgbean = Msgbean;
		refresh();
	}

	/**
	 * For each string, parse gives the source type and parseString(2, ...) gives the path. Type -1
	 * is marked local and any other type web, and each entry is keyed by its index: three strings
	 * fill keys 0, 1 and 2.
	 */
	public void setImages(List<String> ims) {
		if (ims != null) {
			int size = ims.size();
			for (int i = 0; i < size; i++) {
				String content = ims.get(i);
				int type = jsonUtil.parse(content);
				String con = jsonUtil.parseString(2, content);
				Album a = new Album();
				if (type == -1) {
					a.setType("local");
				} else {
					a.setType("web");
				}
				a.setFilepath(con);
				a.setIndex(i);
				picList.put(i, a);
			}
		}

	}

	/**
	 * Call hist first. The current messages are appended to the history list, and that list then
	 * becomes the displayed one, so history rows come above the current ones. The history list
	 * object itself is changed.
	 */
	public void prepert() {
		histMsg.addAll(Msgbean);
		Msgbean = histMsg;
		refresh();
	}

	public void hist(List<MsgBen> histMsg) {
		this.histMsg = histMsg;
	}

	/**
	 * Adds into the current list object, so that list must be mutable.
	 */
	public void appendList(List<MsgBen> Msgbean) {
		this.Msgbean.addAll(Msgbean);
		refresh();
	}

	public void setItem(MsgBen bean) {
		Msgbean.add(bean);
		refresh();
	}

	@Override
	public int getCount() {
		return Msgbean.size();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public Map<Integer, Album> getPicture() {
		return picList;
	}

	@Override
	public MsgBen getItem(int position) {
		return Msgbean.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * BaseAdapter needs this value in 0 to getViewTypeCount() - 1, so ctype must stay below 12.
	 * Recycled rows are only handed back for messages with the same ctype.
	 */
	public int getItemViewType(int position) {
		MsgBen message = Msgbean.get(position);
		return message.ctype;
	}

	@Override
	public int getViewTypeCount() {
		return 12;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final MsgBen message = getItem(position);
		int ctype = message.ctype;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.chat_list_item_layout,
					parent, false);
			holder.timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);
			holder.received_pb = (ProgressBar) convertView
					.findViewById(R.id.received_pb);
			holder.pb_sending = (ProgressBar) convertView
					.findViewById(R.id.pb_sending);
			holder.received_iv = (ImageView) convertView
					.findViewById(R.id.received_iv);
			holder.received_face = (ImageView) convertView
					.findViewById(R.id.received_face);
			holder.received_unread_iv = (ImageView) convertView
					.findViewById(R.id.received_unread_iv);
			holder.send_status = (ImageView) convertView
					.findViewById(R.id.send_status);
			holder.send_iv = (ImageView) convertView.findViewById(R.id.send_iv);
			holder.send_face = (ImageView) convertView
					.findViewById(R.id.send_face);

			holder.send_tv = (TextView) convertView.findViewById(R.id.send_tv);

			holder.send_content_tv = (TextView) convertView
					.findViewById(R.id.send_content_tv);

			holder.received_content_tv = (TextView) convertView
					.findViewById(R.id.received_content_tv);

			holder.received_tv = (TextView) convertView
					.findViewById(R.id.received_tv);
			holder.received_name_iv = (TextView) convertView
					.findViewById(R.id.received_name_iv);
			holder.chat_received_layout = (RelativeLayout) convertView
					.findViewById(R.id.chat_received_layout);
			holder.chat_send_layout = (RelativeLayout) convertView
					.findViewById(R.id.chat_send_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// dir 1 puts the message on the send side and any other value on the received side. Both
		// bubbles live in one row, so the other side is hidden on every bind, since a recycled row
		// may have shown it.
		if (message.dir == 1) {
			holder.chat_send_layout.setVisibility(View.VISIBLE);
			holder.chat_received_layout.setVisibility(View.GONE);
		} else {
			holder.chat_received_layout.setVisibility(View.VISIBLE);
			holder.chat_send_layout.setVisibility(View.GONE);
		}
		// The sender name is filled only for received messages whose mtype is 1.
		if (message.mtype == 1 && message.dir == 0) {
			holder.received_name_iv.setText(message.name);
		}
		// ctype 0 is text, 1 voice and 2 image. Voice uses the image views as its play icon, so it
		// also goes through isImage.
		switch (ctype) {
		case 0:
			isText(holder);
			handleTextMessage(message, holder, position);
			break;
		case 1:
			isImage(holder);
			handleVoiceMessage(message, holder, position, convertView);
			break;
		case 2:
			isImage(holder);
			handleImageMessage(message, holder, position, convertView);
			break;

		default:
			break;
		}
		// The first row always shows its time. A later row hides its stamp when the gap to the
		// previous message is at most 3000 ms. For example, a message 2 seconds after the previous
		// one gives 2000, so the stamp is hidden, while a gap of 5 seconds gives 5000 and the
		// stamp is shown.
		if (position == 0) {
			holder.timestamp.setText(message.time);
			holder.timestamp.setVisibility(View.VISIBLE);
		} else {
			try {
				long messageTime = sdf.parse(message.time).getTime();
				long previousTime = 0;
				if (Msgbean.size() > 1)
					previousTime = sdf
							.parse(Msgbean.get(position - 1).time)
							.getTime();
				if (messageTime - previousTime <= 3000) {
					holder.timestamp.setVisibility(View.GONE);
				} else {
					holder.timestamp.setText(message.time);
					holder.timestamp.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// A time that fails to parse is only logged, and the stamp keeps whatever
				// visibility the recycled row had.
				Log.e(TAG, "时间转换失败", e);
			}
		}
		// This check must come after the content switch above, which makes send_status visible
		// only for status 1, so the resend listener is attached only to rows showing a failed sent
		// message.
		if (message.dir == 1 && holder.send_status != null
				&& holder.send_status.getVisibility() == View.VISIBLE) {
			holder.send_status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resend a failed message: mark it as sending and hand it to the UI handler
					// Uses the position captured at bind time. It does not refresh the list
					// itself; the message goes to ui_handler as what 8, so setHandler must have
					// been called first.
					Msgbean.remove(position);
					message.status = 2;
					Message msg = new Message();
					msg.what = 8;
					msg.obj = message;
					ui_handler.sendMessage(msg);

				}
			});
		}
		// Any received message shows its face on received_face, whatever its mtype; sent messages
		// use send_face.
		if (message.dir == 0 && message.mtype != 1) {
			ImageUtil.setFace(holder.received_face, message.face, options);
		} else if (message.dir == 0 && message.mtype == 1) {
			ImageUtil.setFace(holder.received_face, message.face, options);
		} else {
			ImageUtil.setFace(holder.send_face, message.face, options);
		}
		// Tapping a face opens HomepageAcivity with the message's name and face. The received face
		// passes p_id as the id and the sent face passes s_id.
		holder.received_face.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				long id = message.p_id;
				in.putExtra("id", id);
				in.putExtra("name", message.name);
				in.putExtra("face", message.face);
				in.setClass(context, HomepageAcivity.class);
				context.startActivity(in);
			}
		});
		holder.send_face.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				long id = message.s_id;
				in.putExtra("id", id);
				in.putExtra("name", message.name);
				in.putExtra("face", message.face);
				in.setClass(context, HomepageAcivity.class);
				context.startActivity(in);
			}
		});

		return convertView;
	}

	/**
	 * Hides both text views and shows both image views; the hidden side's views stay invisible
	 * inside their hidden bubble.
	 */
	private void isImage(ViewHolder holder) {
		holder.send_content_tv.setVisibility(View.GONE);
		holder.received_content_tv.setVisibility(View.GONE);

		holder.send_iv.setVisibility(View.VISIBLE);
		holder.received_iv.setVisibility(View.VISIBLE);

	}

	private void isText(ViewHolder holder) {
		holder.send_content_tv.setVisibility(View.VISIBLE);
		holder.received_content_tv.setVisibility(View.VISIBLE);
		holder.send_iv.setVisibility(View.GONE);
		holder.received_iv.setVisibility(View.GONE);
	}

	private void handleTextMessage(final MsgBen message, ViewHolder holder,
			int position) {
		String content = null;
		SpannableStringBuilder sb = null;

		try {
			// parseString(0, ...) takes the text out of the stored content, and imageUtil.handler
			// turns it into a span for the target TextView on the message's side. Any failure is
			// printed, and the text view keeps its previous content.
			content = jsonUtil.parseString(0, message.content);
			if (message.dir == 1) {
				sb = imageUtil.handler(holder.send_content_tv, content);
				holder.send_content_tv.setText(sb);

				// status: 0 sent, 1 failed, 2 sending
				switch (message.status) {
				case 0:
					holder.pb_sending.setVisibility(View.GONE);
					holder.send_status.setVisibility(View.GONE);
					break;
				case 1:
					holder.pb_sending.setVisibility(View.GONE);
					holder.send_status.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.pb_sending.setVisibility(View.VISIBLE);
					holder.send_status.setVisibility(View.GONE);
					break;
				default:
					break;
				}

			} else {
				sb = imageUtil.handler(holder.received_content_tv, content);
				holder.received_content_tv.setText(sb);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void handleImageMessage(MsgBen message, ViewHolder holder,
			final int position, View convertView) {
		ImageView iv;
		if (message.dir == 1) {
			iv = holder.send_iv;
		} else {
			iv = holder.received_iv;

		}

		try {
			int type = jsonUtil.parse(message.content);
			final String content = jsonUtil.parseString(2, message.content);
			String ulr = null;
			if (type == -1) {
				ulr = "file:///" + content;
			} else {
				ulr = SystemUtil.getImageUrl(content);
			}
			iv.setTag(ulr);
			ImageLoader.getInstance().displayImage(ulr, iv, options,
					new AnimateFirstDisplayListener());
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Intent in = new Intent();
					// Sends position -1 together with the tapped path and the whole picList map,
					// which goes as a Serializable.
					in.putExtra("position", -1);
					in.putExtra("attach", content);
					in.putExtra("pictrue", (Serializable) picList);
					in.setClass(context, AlbumActivity.class);
					context.startActivity(in);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same status rule as for text rows, but every listed status also hides send_tv.
		if (message.dir == 1) {
			switch (message.status) {
			case 0:
				holder.pb_sending.setVisibility(View.GONE);
				holder.send_tv.setVisibility(View.GONE);
				holder.send_status.setVisibility(View.GONE);
				break;
			case 1:
				holder.pb_sending.setVisibility(View.GONE);
				holder.send_tv.setVisibility(View.GONE);
				holder.send_status.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.pb_sending.setVisibility(View.VISIBLE);
				holder.send_tv.setVisibility(View.GONE);
				holder.send_status.setVisibility(View.GONE);
				break;
			default:
				break;
			}

		}
	}

	private void handleVoiceMessage(final MsgBen message, ViewHolder holder,
			int position, View convertView) {

		try {
			ProgressBar pb;
			ImageView iv;
			ImageView status;
			// On the received side, the unread marker is passed to the listener as its status
			// view, in place of send_status.
			if (message.dir == 1) {
				pb = holder.pb_sending;
				iv = holder.send_iv;
				status = holder.send_status;
			} else {
				pb = holder.received_pb;
				iv = holder.received_iv;
				status = holder.received_unread_iv;
			}
			// A new listener is built on every bind and given the adapter's weakly held handler.
			final VoicePlayClickListener vplayListener = new VoicePlayClickListener(
					message, pb, iv, status, this, activity);
			vplayListener.setHandler(handler);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Stops the voice last started through this adapter before starting this one
					// and recording it as the current one.
					if (ChatMsgViewAdapter.this.voiceplay != null) {
						ChatMsgViewAdapter.this.voiceplay.stopPlayVoice();
					}
					vplayListener.onstart();
					ChatMsgViewAdapter.this.voiceplay = vplayListener;

				}
			});
			// For sent voice messages, the spinner and status view follow the same 0, 1, 2 status
			// rule as text rows.
			if (message.dir == 1) {
				switch (message.status) {
				case 0:
					pb.setVisibility(View.GONE);
					status.setVisibility(View.GONE);
					break;
				case 1:
					pb.setVisibility(View.GONE);
					status.setVisibility(View.VISIBLE);
					break;
				case 2:
					pb.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					break;
				default:
					break;
				}

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Stops the listener most recently started by a tap. The reference is kept afterwards, so the
	 * next tap calls stopPlayVoice on it again before it starts a new one.
	 */
	public void onSpeechStop() {
		if (this.voiceplay != null) {
			this.voiceplay.stopPlayVoice();
		}

	}

	/**
	 * Caches the child views of the shared chat row once per inflated view, so recycled rows skip
	 * the lookups.
	 */
	private static class ViewHolder {
		ProgressBar pb_sending;
		ImageView send_iv;
		TextView timestamp;
		TextView send_tv;
		ImageView send_status;
		ProgressBar received_pb;
		ImageView received_iv;
		ImageView send_face;
		ImageView received_face;
		ImageView received_unread_iv;
		TextView send_content_tv;
		TextView received_content_tv;
		TextView received_tv;
		TextView received_name_iv;
		LinearLayout received_content_layout;
		LinearLayout send_content_layout;
		RelativeLayout chat_received_layout;
		RelativeLayout chat_send_layout;
	}
}
