/*
 * Feeds the result list. Rows follow the ranking list in its given order. Each row looks its
 * member up by number in the member list, then fills in rank, number, name, guess and measured
 * reading. Both lists are kept as passed in, so changes to them show on the next getView.
 */
package com.dalverio.afm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalverio.afm.R;
import com.dalverio.afm.activity.GameResultActivity.GameResultDiff;
import com.dalverio.afm.data.AFMGameMemberObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row per ranking entry, in rank order: rank, number, name, guess and reading of the member
 * whose number the entry holds.
 */
public class GameResultAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<AFMGameMemberObject> mArrGameMember;
	private final ArrayList<GameResultDiff> mArrResultRank;
	
	public GameResultAdapter(Context context, ArrayList<AFMGameMemberObject> arrGameMember, ArrayList<GameResultDiff> arrResultRank) {
		mContext = context;
		mArrGameMember = arrGameMember;
		mArrResultRank = arrResultRank;
	}
	
	@Override
	public int getCount() {
		return mArrResultRank.size();
	}
	
	@Override
	public GameResultDiff getItem(int position) {
		return mArrResultRank.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in full, since every text view is set below.
		View view = convertView;
		if(view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_game_result, parent, false);
		}
		
		GameResultDiff rank = getItem(position);
		AFMGameMemberObject member = findMember(rank.number);
		
		setText(view, R.id.text_list_item_game_result_rank, String.valueOf(rank.rank));
		setText(view, R.id.text_list_item_game_result_no, String.valueOf(member.getNumber()));
		setText(view, R.id.text_list_item_game_result_name, member.getName());
		setText(view, R.id.text_list_item_game_result_estimated, String.valueOf(member.getValue()));
		// Locale.US keeps a dot as the decimal mark, and three places show a reading of 0.02 as
		// 0.020. The guess uses String.valueOf, so it shows as 0.02.
		setText(view, R.id.text_list_item_game_result_result, String.format(Locale.US, "%.3f", member.getResultValue()));
		return view;
	}
	
	/**
	 * Linear search: the first member with a matching number wins, and null comes back when none
	 * matches.
	 */
	private AFMGameMemberObject findMember(int number) {
		for(AFMGameMemberObject member : mArrGameMember) {
			if(member.getNumber() == number) {
				return member;
			}
		}
		return null;
	}
	
	private static void setText(View view, int id, String text) {
		((TextView)view.findViewById(id)).setText(text);
	}
}
