/*
 * Feeds a list of AddressGroup rows to a list view, showing each group's name, and lets callers
 * rename, remove or insert groups in place. Insertion goes through a Handler. add puts the group
 * into the list at once, then posts a message; handling that message refreshes the view and
 * reports the move (group, old index, new index) to the onGroupListener. The handler keeps only a
 * weak reference to the adapter, so a pending message does nothing once the adapter has been
 * collected.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.AddressGroup;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GroupManagerAdapter extends BaseAdapter {
    public boolean isHidden;
    private onGroupListener ongrouplistenter;
    private Context context;
    private String TAG="GroupManagerAdapter";
    private List<AddressGroup> agdata;
    /**
     * Created in each constructor with Handler's no-argument constructor, so it is bound to the
     * Looper of the thread that builds the adapter. Messages from add are handled there, after add
     * has returned.
     */
    private My_Handler handler;
    public GroupManagerAdapter(Context context) {
        this.context=context;
        agdata=new ArrayList<>();
        handler=new My_Handler(this);
    }

    /**
     * Uses the caller's list directly, so later update, remove and add calls change that same
     * list.
     */
    public GroupManagerAdapter(Context context,List<AddressGroup> agdata) {
        this.context=context;
        this.agdata=agdata;
        handler=new My_Handler(this);
    }
    public void setData(List<AddressGroup> agdata){
        this.agdata=agdata;
        notifyDataSetChanged();
    }
    public void update(int position,String groupname){
        agdata.get(position).setGroupname(groupname);
        notifyDataSetChanged();
    }
    public void remove(int position){
        agdata.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Unlike the index-based remove, this does not notify the view, so callers must trigger a
     * refresh themselves.
     */
    public void remove(AddressGroup ag){
        agdata.remove(ag);
    }
    /**
     * Only position decides where the group goes; old is just passed on to onDrag. A group dragged
     * from 2 to 5 reaches the listener as (group, 2, 5). setListener must have been called first,
     * because the handler calls the listener without a null check.
     */
    public void add(int old,int position ,AddressGroup ag){
        agdata.add(position, ag);
        Message msg=new Message();
        msg.what=1;
        msg.arg1=old;
        msg.arg2=position;
        msg.obj=ag;
        handler.sendMessage(msg);
    }

    @Override
    public int getCount() {
        return agdata.size();
    }

    @Override
    public Object getItem(int position) {
        return agdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift whenever groups are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressGroup ag=agdata.get(position);
        Holder holder;
        // Recycled rows reuse the Holder stored as the view's tag, so the findViewById lookups run
        // once per inflated view.
        if (convertView==null){
            holder=new Holder();
            convertView=LayoutInflater.from(context).inflate(R.layout.group_manager_item_layout, null);
            holder.group_tv= ((TextView) convertView.findViewById(R.id.group_name));
            holder.drag_iv= ((ImageView) convertView.findViewById(R.id.drag_list_item_image));
            convertView.setTag(holder);
            Log.d(TAG,"xxxxxxxxxxxxxxxxxxxxxx"+holder.drag_iv);
        }else{
            holder=(Holder)convertView.getTag();
        }
        holder.group_tv.setText(ag.getGroupname());
        return convertView;
    }

    private static class Holder {
        TextView group_tv;
        ImageView drag_iv;
    }
    private static class My_Handler extends Handler {
        WeakReference<BaseAdapter> weakBaseadapter;
        public My_Handler(BaseAdapter weakBaseadapter) {
            this.weakBaseadapter=new WeakReference<BaseAdapter>(weakBaseadapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // This is null once the adapter has been collected, and the message is then dropped.
            GroupManagerAdapter adapter=(GroupManagerAdapter) weakBaseadapter.get();
            if (adapter!=null){
                switch(msg.what){
                    // Code 1 is the only one sent, by add. The view is refreshed before the
                    // listener hears of the move.
                    case 1:
                        adapter.notifyDataSetChanged();
                        int old=msg.arg1;
                        int position=msg.arg2;
                        if (msg.obj instanceof AddressGroup){
                            AddressGroup ag=(AddressGroup) msg.obj;
                            adapter.ongrouplistenter.onDrag(ag, old,position);
                        }
                        break;
                }
            }
        }
    }
    public void setListener(onGroupListener ogt){
        this.ongrouplistenter=ogt;
    }
    public interface onGroupListener{
        void onDrag(AddressGroup group, int old, int position);
    }
}
