/*
 * Shows location rows (name, address, check box) in a RecyclerView and keeps exactly one checked
 * row by its index. A tap on an unchecked row checks it, asks RecyclerView to rebind the old and
 * new rows so their boxes match mSelected, and hands that row's LocationAddress to the registered
 * callback. The whole list is swapped through setDataSource, and setCallback must be called before
 * any row is tapped.
 */
package com.mf.loverunning.amap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mf.loverunning.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAddressAdatper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private MoveMarkMapCallback moveMarkMapCallback;

    /**
     * Index of the checked row. The click handler and callers of getmSelected treat -1 as no
     * selection.
     */
    private int mSelected = 0;

    private List<LocationAddress> locationAddressList;

    public LocationAddressAdatper(Context context) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        locationAddressList = new ArrayList<>();
    }


    public void setDataSource(List<LocationAddress> dataSource) {
        // Keeps the caller's list instance, so rows follow whatever the caller later puts in that
        // list. A new result starts checked on its first row, as a new adapter does.
        locationAddressList = dataSource;
        mSelected = 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddressViewHolder(mLayoutInflater.inflate(R.layout.item_locationaddress_view, parent,false));
    }

    /**
     * RecyclerView calls the payload overload below, which does all the binding here, so this one
     * stays empty.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {

        final AddressViewHolder viewHolder = (AddressViewHolder) holder;
        LocationAddress locationAddress = locationAddressList.get(position);
        // An empty payload list means a full bind. A non-empty one only refreshes the check box
        // and leaves the text as it was bound before.
        if (payloads.isEmpty()) {
            viewHolder.addressNameTv.setText(locationAddress.getAddressName());
            viewHolder.addressPositionTv.setText(locationAddress.getAddressPosition());
            viewHolder.ivSelect.setChecked(mSelected == position);
        } else {
            viewHolder.ivSelect.setChecked(mSelected == position);
        }

        // The listener captures this bind's position, so a row must be rebound whenever its
        // position changes. The notify calls below do that for the two rows whose check state
        // changes.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelected != position) {
                    viewHolder.ivSelect.setChecked(true);
                    // Rebinds the previously checked row so its box clears. For example, moving
                    // from row 2 to row 5 rebinds row 2, then row 5, and mSelected becomes 5.
                    if (mSelected != -1) {
                        notifyItemChanged(mSelected);
                    }
                    notifyItemRangeChanged(position, 1);
                    mSelected = position;


                    moveMarkMapCallback.markMove(locationAddressList.get(position));


                }
            }
        });




    }

    public int getmSelected() {
        return mSelected;
    }

    @Override
    public int getItemCount() {
        return locationAddressList.size();
    }

    public void setCallback(MoveMarkMapCallback moveMarkMapCallback) {
        this.moveMarkMapCallback = moveMarkMapCallback;
    }

    interface MoveMarkMapCallback {
        void markMove(LocationAddress marker);
    }



    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView addressNameTv, addressPositionTv;
        private CheckBox ivSelect;


        public AddressViewHolder(View itemView) {
            super(itemView);
            ivSelect = itemView.findViewById(R.id.selected);
            addressNameTv = itemView.findViewById(R.id.addressnameTV);
            addressPositionTv = itemView.findViewById(R.id.addresspositionTV);

        }
    }
}
