/*
 * Adapts a fixed-size ring of console messages to a list view, using the static
 * DebugConsole.writeIndex as the next slot to be written. Both the row count and the mapping from
 * position to slot depend on whether that slot already holds a message. Before the buffer wraps,
 * positions map straight to slots. After it wraps, they start at writeIndex, the oldest entry. The
 * arrays are held by reference, so changes made to them show up on the next refresh.
 */
package com.valdatia.commons.debug;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the console's ring buffer, oldest message first. Messages of type 1 are white, others
 * yellow.
 */
public class ConsoleAdapter extends BaseAdapter
{
	private final Context context;
	private final String[] messages;
	private final int[] messageTypes;

	public ConsoleAdapter(Context context, String[] messages, int[] messageTypes)
	{
		this.context = context;
		this.messages = messages;
		this.messageTypes = messageTypes;
	}

	/**
	 * The buffer has been filled once when the slot to be written next already holds a message.
	 */
	private boolean isFull()
	{
		// This assumes writeIndex stays below messages.length. Once the buffer has wrapped, the
		// slot at writeIndex holds the oldest message.
		return messages[DebugConsole.writeIndex] != null;
	}

	@Override
	public int getCount()
	{
		// Example: with length 100 and writeIndex 7, an empty slot 7 gives 7 rows, and a filled
		// slot 7 gives all 100.
		return isFull() ? messages.length : DebugConsole.writeIndex;
	}

	/**
	 * Position 0 is the oldest message still in the buffer.
	 */
	private int toSlot(int position)
	{
		if (!isFull())
			return position;
		// Example: with length 100, writeIndex 7 and the buffer full, position 0 maps to slot 7,
		// position 92 to slot 99, and position 93 wraps to slot 0.
		return (DebugConsole.writeIndex + position) % messages.length;
	}

	@Override
	public Object getItem(int position)
	{
		return messages[toSlot(position)];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused only if it is a TextView. Otherwise a new one is created with
		// the stored context.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int slot = toSlot(position);
		// A null slot is shown as an empty line.
		tv.setText(messages[slot] == null ? "" : messages[slot]);
		// The colour is set on every bind because a recycled row would otherwise keep the colour
		// of the row it showed before.
		tv.setTextColor(messageTypes[slot] == 1 ? Color.WHITE : Color.YELLOW);
		return tv;
	}
}
