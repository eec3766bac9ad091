/*
 * Callback for list-row widget clicks, passing row position, backing list and pressed widget id.
 */
package com.garratec.abctest;

import android.view.View;

import com.garratec.abctest.WebService.BookMould;

import java.util.List;

public interface ListItemClickHelp {
	public void onClick(View item, View widget, int position, List<BookMould> dataList, int which);
}
