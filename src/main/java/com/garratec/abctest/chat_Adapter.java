/*
 * A ListView adapter for one mixed chat list holding DataMould.chat_opposite and DataMould.chat_my
 * objects. getItemViewType picks the kind from each object's class. getView inflates a separate
 * layout per kind and caches its TextViews in a holder stored under a tag key for that kind. The
 * list passed to the constructor is stored as is, so changes the caller makes to it show up on the
 * next refresh.
 */
package com.garratec.abctest;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garratec.abctest.WebService.DataMould;

import java.util.ArrayList;

public class chat_Adapter extends BaseAdapter {
    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, which here is 0 and 1.
     */
    final int TYPE_Opposite = 0;
    final int TYPE_ChatMy = 1;
    Context context;
    ArrayList<Object> mData;

    public chat_Adapter(Context p_context, ArrayList<Object> pData) {//构造方法
        context=p_context;
        mData = pData;
    }



    @Override
    public int getCount() {return mData.size();}

    @Override
    public Object getItem(int position) {return mData.get(position);}

    @Override
    public long getItemId(int position) {return position;}

    /**
     * Objects of any other class fall back to BaseAdapter's default type, which getView then casts
     * as chat_opposite. So only the two chat classes belong in the list.
     */
    @Override
    public int getItemViewType(int position) {
        int res = 0;
        if (mData.get(position) instanceof DataMould.chat_opposite) {
            res = TYPE_Opposite;
        } else if (mData.get(position) instanceof DataMould.chat_my) {
            res = TYPE_ChatMy;
        } else {res = super.getItemViewType(position);}
        return res;
    }

    /**
     * Must equal the number of distinct types above, because ListView keeps one pool of recycled
     * views per type.
     */
    @Override
    public int getViewTypeCount() {return 2;}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder_chatMy holder_chatMy = null;
        ViewHolder_chatOpposite holder_chatOpposite = null;
        // A new row is inflated for its own kind, and its holder is stored under that kind's tag
        // key for later reuse.
        if (convertView == null) {
            switch(type){
                case TYPE_ChatMy:
                    holder_chatMy = new ViewHolder_chatMy();
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_item_my,parent,false);

                    holder_chatMy.chat_my = (TextView)
                            convertView.findViewById(R.id.chat_mychat);
                    holder_chatMy.chat_my_lineNo = (TextView)
                            convertView.findViewById(R.id.chat_my_lineNo);

                    convertView.setTag(R.id.Tag_My,holder_chatMy);
                    break;
                case TYPE_Opposite:
                    holder_chatOpposite = new ViewHolder_chatOpposite();
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_item_opposite,parent,false);

                    holder_chatOpposite.opposite = (TextView)
                            convertView.findViewById(R.id.chat_opposite);

                    convertView.setTag(R.id.Tag_Opposite,holder_chatOpposite);
                    break;
            }
        } else {
            // ListView only hands back a recycled view of the same type, so the tag key for this
            // type is set on it.
            switch(type){
                case TYPE_ChatMy :
                    holder_chatMy = (ViewHolder_chatMy)
                            convertView.getTag(R.id.Tag_My); break;
                case TYPE_Opposite:
                    holder_chatOpposite = (ViewHolder_chatOpposite)
                            convertView.getTag(R.id.Tag_Opposite); break;
            }
        }

        // Binding runs on every call, for both new and recycled rows, so a reused view shows the
        // current item.
        Object object = mData.get(position);
         switch(type){
            case TYPE_ChatMy:
                DataMould.chat_my chatmyObj = (DataMould.chat_my)object;
                holder_chatMy.chat_my.setText(chatmyObj.chatMy);
                // The line number is turned into text before it is set.
                holder_chatMy.chat_my_lineNo.setText(String.valueOf(chatmyObj.chatMy_lineNo));
                holder_chatMy.chat_my.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        return false;
                    }
                });
                 break;
            case TYPE_Opposite:
                DataMould.chat_opposite chatOppositeObj = (DataMould.chat_opposite)object;
                holder_chatOpposite.opposite.setText(chatOppositeObj.opposite);
                break;
        }

        return convertView;
    }

    /**
     * Holds the two TextViews of a "my" row so recycled rows skip findViewById.
     */
    private static class ViewHolder_chatMy{
        public TextView chat_my,chat_my_lineNo;
    }

    public final class ViewHolder_chatOpposite {
        public TextView opposite;
    }

}
