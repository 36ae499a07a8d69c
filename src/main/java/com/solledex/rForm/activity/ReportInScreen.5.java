package com.solledex.rForm.activity;

import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnEnableConditon;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.SelectionBoxColumn;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.ImageColumnView;
import com.solledex.rForm.widget.LabelView;
import com.solledex.rForm.widget.LineView;
import com.solledex.rForm.widget.SegmentedSelectionView;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;
import app.files.JsonHelper;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {
    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    private LinkedHashMap<String, RelativeLayout> bandLayouts;
    private ExecutorService executor;
    boolean cancelled;
    private boolean entryFormReady;
    private List<Column> columns2;
    FormRecord currentRecord;
    ConcurrentLinkedQueue<RecordTask> pendingTasks;
    ExecutorService backgroundExecutor;

    private void stackWidgetsVertically() {
        if (!entryFormReady || fieldWidgets.values() == null) return;
        //1. widen and tall every widget as it can be to avoid text left out
        for (ColumnEditorView widget : fieldWidgets.values()) {
            Column c = widget.getColumn();
            LayoutParams lp = (LayoutParams) widget.getLayoutParams();
            lp.leftMargin = 0;
            if (!(widget instanceof LineView) && !(widget instanceof ImageColumnView)) {
                // Non-line, non-image widgets are widened to the screen width less 120 px so text
                // wraps instead of being cut off; lines and images keep their size.
                lp.width = RFormUtil.getScreenSize().x - 120;
                if (widget instanceof SegmentedSelectionView) {
                    SelectionBoxColumn sbc = (SelectionBoxColumn) widget.getColumn();
                    try {
                        ObjectMapper om = JsonHelper.getMapper();
                        // The selection column is copied by a JSON round trip so that switching it
                        // to vertical with width 0 changes only this widget's copy, not the shared
                        // column object.
                        String json = om.writeValueAsString(sbc);
                        SelectionBoxColumn dup = om.readValue(json, SelectionBoxColumn.class);
                        dup.setVertical(true);
                        dup.setWidth(0);
                        widget.setColumn(dup);
                        // Swapping the copy into columns2 keeps that list pointing at the column
                        // the widget now uses; a column not already in the list is not added.
                        if (columns2.contains(sbc)) {
                            columns2.remove(sbc);
                            columns2.add(dup);
                        }
                    } catch (Exception e) {
                        String msg = e.getMessage();
                    }
                }
                // Width is capped at the new lp.width and height is left unbounded, so the
                // measured height is the widget's full wrapped height.
                widget.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                lp.height = widget.getMeasuredHeight();
            }
        }
        //2-1. shift top position to avoid overlap
        int top = 0;
        for (ColumnEditorView widget : fieldWidgets.values()) {
            if (widget instanceof LineView) continue;
            Column c = widget.getColumn();
            LayoutParams lp = (LayoutParams) widget.getLayoutParams();
            // lastTop and lastHeight are read before lp.topMargin is changed, so the running top
            // is built from the heights set in step 1.
            int lastTop = lp.topMargin;
            int lastHeight = lp.height;
            int newHeight = widget.getMeasuredHeight();
            // The first widget reached keeps its position and the stack starts at its bottom edge.
            // If its top plus height is 0, top stays 0 and the next widget is treated as the first
            // one too.
            if (top == 0) {
                top = lastTop + lastHeight;
            } else {
                lp.topMargin = top;
                top += lastHeight;
                // Plain labels sit directly under the previous widget; any other widget, or a
                // label with a column link, adds a 20 px gap below itself. Example: tops 0 and
                // heights 100, 40, 60 give the second widget top 100, and the third widget top 160
                // if the second is not a plain label.
                if (!(widget instanceof LabelView) || c.getColumnLink() != null) {
                    top += 20;
                }
            }
        }
    }

    private void autoAdjustLayout(List<ColumnEditorView> widgets) {
        // With fewer than two widgets there is nothing to align against.
        if (widgets.size() < 2) return;
        //sort by top position, then by left position
        Collections.sort(widgets, new Comparator<ColumnEditorView>() {
            @Override
            public int compare(ColumnEditorView v1, ColumnEditorView v2) {
                Column o1 = v1.getColumn();
                Column o2 = v2.getColumn();
                int top1 = o1.getTop();
                int top2 = o2.getTop();
                if (top1 == top2) {
                    top1 = o1.getLeft();
                    top2 = o2.getLeft();
                }
                return top1 - top2;
            }
        });
        //first, check whether it is mobile layout
        int maxBandWidth = 0;
        int formWidth = RFormUtil.getScreenSize().x;//screen width
        // Every band is measured with no width limit to find its natural width; if any band is
        // wider than the screen, the narrow-screen branch is used.
        for (RelativeLayout lnLayout : bandLayouts.values()) {
            lnLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int bandWidth = lnLayout.getMeasuredWidth();
            if (bandWidth > maxBandWidth) maxBandWidth = bandWidth;
        }
        // Setting entryFormReady to false here means every later call takes this branch, even when
        // a band is wider than the screen.
        if (!entryFormReady || maxBandWidth <= formWidth) {//in normal(non-mobile) style, simply adjust band
            entryFormReady = false;
            //run the adjustment three times
            for (int mg = 3; mg > 0; mg--) {
                for (ColumnEditorView widget1 : widgets) {
                    if (widget1 instanceof LineView) continue;
                    Column col1 = widget1.getColumn();
                    if (col1.isHidden()) continue;
                    LayoutParams lp = (LayoutParams) widget1.getLayoutParams();
                    // Pixel positions come from the layout params, while the rules compare the
                    // designed positions from the Column; both sets of numbers are used below.
                    int col1Top = lp.topMargin;
                    int col1Left = lp.leftMargin;
                    int col1Height = lp.height;
                    int col1Width = lp.width;
                    // Widgets with a negative pixel top or left are left out as anchors.
                    if (col1Top < 0 || col1Left < 0) continue;
                    //rule 1:items placed at same top, make top value consistent
                    for (ColumnEditorView widget2 : widgets) {
                        if (widget2 == widget1) continue;
                        Column col2 = widget2.getColumn();
                        if (col2.isHidden()) continue;
                        int col2Top = col2.getTop();
                        if (col2Top < col1.getTop()) continue;//Skip high position boxes
                        LayoutParams lp2 = (LayoutParams) widget2.getLayoutParams();
                        // Widgets that share a designed top are pulled down to the anchor's pixel
                        // top; they are never pulled up.
                        if (col2Top == col1.getTop()) {
                            if (lp2.topMargin < col1Top) {
                                RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old top:%d, new top:%d, source:%s",
                                        col2.getKey(), lp2.topMargin, col1Top, col1.getKey()));
                                lp2.topMargin = col1Top;
                            }
                        } else {
                            int lp2Top = lp2.topMargin;
                            // Keeps the designed vertical gap, converted from dp to px. Example:
                            // anchor designed top 10 and height 20, widget designed top 40, gives
                            // 10 dp, or 20 px at density 2; with the anchor at pixel top 30 and
                            // height 50, the new top is 100.
                            int verticalMargin = DensityUtil.dpToPx(this, col2.getTop() - (col1.getTop() + col1.getHeight()));
                            int newVMargin = (lp2Top - (col1Top + col1Height));
                            //is overlap, then check horizontal overlap
                            if (verticalMargin < 0) {
                                int col2Left = lp2.leftMargin;
                                int col2Width = lp2.width;//checking width overlap
                                if (col2Left >= col1Left && col2Left <= col1Left + col1Width) {
                                    verticalMargin = DensityUtil.dpToPx(this, 4.0f);
                                } else if ((col2Left + col2Width) >= col1Left && (col2Left + col2Width) <= col1Left + col1Width) {
                                    verticalMargin = DensityUtil.dpToPx(this, 4.0f);
                                }
                            }

                            // A widget is moved only when its current pixel gap differs from the
                            // wanted gap. A zero or negative wanted gap never moves it.
                            if (verticalMargin > 0 && newVMargin != verticalMargin) {
                                int newTop = col1Top + col1Height + verticalMargin;
                                // Moves only downwards, so an earlier push is never undone.
                                if (newTop > lp2Top) {//only move downwards
                                    RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old top:%d, new top:%d, source:%s",
                                            col2.getKey(), lp2.topMargin, newTop, col1.getKey()));
                                    lp2.topMargin = newTop;
                                }
                            }
                        }
                        widget2.setLayoutParams(lp2);
                    }
                    //rule 2:items placed at same left, make left value consistent
                    for (ColumnEditorView widget2 : widgets) {
                        if (widget2 == widget1) continue;
                        Column col2 = widget2.getColumn();
                        if (col2.isHidden()) continue;
                        int col2Left = col2.getLeft();
                        if (col2Left < col1.getLeft()) continue;//Skip left position boxes
                        LayoutParams lp2 = (LayoutParams) widget2.getLayoutParams();
                        // Widgets that share a designed left are pushed right to the anchor's
                        // pixel left; they are never pushed left.
                        if (col2Left == col1.getLeft()) {
                            if (lp2.leftMargin < col1Left) {
                                RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old left:%d, new left:%d, source:%s",
                                        col2.getKey(), lp2.leftMargin, col1Left, col1.getKey()));
                                lp2.leftMargin = col1Left;
                            }
                        } else {
                            int lp2Left = lp2.leftMargin;
                            int horizontalMargin = DensityUtil.dpToPx(this, col2.getLeft() - (col1.getLeft() + col1.getWidth()));
                            int newHMargin = (lp2Left - (col1Left + col1Width));
                            //only boxes lying within the vertical range of col1 are adjusted
                            if (col2.getTop() < col1.getTop() || col2.getTop() + col2.getHeight() > col1.getTop() + col1.getHeight()) continue;
                            // If both columns have the same number of enable conditions and each
                            // pair names the same source column, but no pair has matching values,
                            // the two columns are never enabled together and may share space. In
                            // that case they are not pushed apart.
                            if (col1.getEnableConditions() != null && col2.getEnableConditions() != null) {
                                if (!col1.getEnableConditions().isEmpty() && col1.getEnableConditions().size() == col2.getEnableConditions().size()) {
                                    boolean sameKey = true;
                                    boolean sameValue = true;
                                    for (int i = 0; i < col1.getEnableConditions().size(); i++) {
                                        ColumnEnableConditon ec1 = col1.getEnableConditions().get(i);
                                        ColumnEnableConditon ec2 = col2.getEnableConditions().get(i);
                                        // A condition with an empty source name, or a different
                                        // source name, counts as a different key and allows the
                                        // push.
                                        if (RFormUtil.isEmpty2(ec1.getSourceColumnName()) || !ec1.getSourceColumnName().equals(ec2.getSourceColumnName())) {
                                            sameKey = false;
                                            sameValue = false;
                                            break;
                                        }
                                        if (!RFormUtil.containsSameValues(ec1.getValues().toArray(new String[]{}), ec2.getValues().toArray(new String[]{}))) {
                                            sameValue = false;
                                            continue;
                                        }
                                        sameValue = true;
                                        break;
                                    }
                                    //skip when every condition has the same source column but other values
                                    if (sameKey && !sameValue) continue;
                                }
                            }
                            //is overlap, then check vertical overlap
                            if (horizontalMargin < 0) {
                                int col2Top = lp2.topMargin;
                                int col2Height = lp2.height;
                                if ((col2Top >= col1Top && col2Top <= col1Top + col1Height)) {
                                    horizontalMargin = DensityUtil.dpToPx(this, 4.0f);
                                } else if ((col2Top + col2Height) >= col1Top && (col2Top + col2Height) <= col1Top + col1Height) {
                                    horizontalMargin = DensityUtil.dpToPx(this, 4.0f);
                                }
                            }

                            if (horizontalMargin > 0 && newHMargin != horizontalMargin) {
                                int newLeft = col1Left + col1Width + horizontalMargin;
                                // Moves only rightwards, matching the downward-only rule above.
                                if (newLeft > lp2Left) {//only move rightwards
                                    RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old left:%d, new left:%d, source:%s",
                                            col2.getKey(), lp2.leftMargin, newLeft, col1.getKey()));
                                    lp2.leftMargin = newLeft;
                                }
                            }
                        }
                        widget2.setLayoutParams(lp2);
                    }

                    widget1.setLayoutParams(lp);
                }
                //adjust border & lines
                for (ColumnEditorView widget1 : widgets) {
                    if (!(widget1 instanceof LineView)) continue;
                    Column col1 = widget1.getColumn();
                    if (col1.isHidden()) continue;
                    LayoutParams lp = (LayoutParams) widget1.getLayoutParams();
                    int col1Top = lp.topMargin;
                    int col1Left = lp.leftMargin;
                    int col1Height = lp.height;
                    int col1Width = lp.width;
                    if (col1Top < 0 || col1Left < 0) continue;
                    ColumnEditorView top = null;
                    ColumnEditorView left = null;
                    ColumnEditorView bottom = null;
                    ColumnEditorView right = null;
                    //rule 1: use the nearest widgets above and on the left, and the lowest and rightmost
                    //widgets inside the line's area as benchmarks
                    for (ColumnEditorView widget2 : widgets) {
                        if (widget1 == widget2) continue;
                        if (widget2 instanceof LineView) continue;
                        Column col2 = widget2.getColumn();
                        if (col2.isHidden()) continue;
                        if (col2.getTop() + col2.getHeight() <= col1.getTop()
                                && (top == null || col2.getTop() > top.getColumn().getTop())) {
                            top = widget2;
                        }
                        if (col2.getLeft() + col2.getWidth() <= col1.getLeft()
                                && (left == null || col2.getLeft() > left.getColumn().getLeft())) {
                            left = widget2;
                        }
                        // Boxes and two-sided borders use both bottom and right; vertical lines
                        // use only bottom; horizontal lines use only right.
                        if (col1.getType() == ColumnType.DrawBox || col1.getType() == ColumnType.DrawTopBottom
                                || col1.getType() == ColumnType.DrawLeftRight) {
                            if (col2.getTop() < col1.getTop() || col2.getTop() > (col1.getTop() + col1.getHeight())
                                    || col2.getLeft() < col1.getLeft() || col2.getLeft() > (col1.getLeft() + col1.getWidth()))
                                continue;
                            if (bottom == null || col2.getTop() + col2.getHeight() > bottom.getColumn().getTop() + bottom.getColumn().getHeight()) {
                                bottom = widget2;
                            }
                            if (right == null || col2.getLeft() + col2.getWidth() > right.getColumn().getLeft() + right.getColumn().getWidth()) {
                                right = widget2;
                            }
                        } else if (col1.getType() == ColumnType.DrawVerticalLine) {
                            if (col2.getTop() >= col1.getTop() && col2.getTop() <= (col1.getTop() + col1.getHeight())) {
                                if (bottom == null || col2.getTop() + col2.getHeight() > bottom.getColumn().getTop() + bottom.getColumn().getHeight()) {
                                    bottom = widget2;
                                }
                            }
                        } else if (col1.getType() == ColumnType.DrawHorizontalLine) {
                            if (col2.getLeft() >= col1.getLeft() && col2.getLeft() <= (col1.getLeft() + col1.getWidth())) {
                                if (right == null || col2.getLeft() + col2.getWidth() > right.getColumn().getLeft() + right.getColumn().getWidth()) {
                                    right = widget2;
                                }
                            }
                        }
                    }

                    // The line's top is moved so its pixel gap to the widget above equals the
                    // designed gap converted to px.
                    if (top != null) {//keep the designed gap to the widget above
                        Column topCol = top.getColumn();
                        LayoutParams lptop = (LayoutParams) top.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, col1.getTop() - (topCol.getTop() + topCol.getHeight()));
                        if (((col1Top - (lptop.topMargin + lptop.height)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old top:%d, new top:%d, source:%s", col1.getKey(), lptop.topMargin, lptop.topMargin + lptop.height + gap, topCol.getKey()));
                            lp.topMargin = lptop.topMargin + lptop.height + gap;
                        }
                    }
                    if (left != null) {
                        Column leftCol = left.getColumn();
                        LayoutParams lpleft = (LayoutParams) left.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, col1.getLeft() - (leftCol.getLeft() + leftCol.getWidth()));
                        if (((col1Left - (lpleft.leftMargin + lpleft.width)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old left:%d, new left:%d, source:%s", col1.getKey(), lpleft.leftMargin, lpleft.leftMargin + lpleft.width + gap, leftCol.getKey()));
                            lp.leftMargin = lpleft.leftMargin + lpleft.width + gap;
                        }
                    }
                    // Bottom and right change the line's height and width, not its position, so
                    // the line stretches to keep the designed gap past the furthest inner widget.
                    if (bottom != null) {
                        Column bottomCol = bottom.getColumn();
                        LayoutParams lpbottom = (LayoutParams) bottom.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, (col1.getTop() + col1.getHeight()) - (bottomCol.getTop() + bottomCol.getHeight()));
                        if (((col1Top + col1Height - (lpbottom.topMargin + lpbottom.height)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old height:%d, new height:%d, source:%s", col1.getKey(), lpbottom.height, (lpbottom.topMargin + lpbottom.height) + gap - col1Top, bottomCol.getKey()));
                            lp.height = (lpbottom.topMargin + lpbottom.height) + gap - col1Top;
                        }
                    }
                    if (right != null) {
                        Column rightCol = right.getColumn();
                        LayoutParams lpright = (LayoutParams) right.getLayoutParams();
                        int gap = DensityUtil.dpToPx(this, (col1.getLeft() + col1.getWidth()) - (rightCol.getLeft() + rightCol.getWidth()));
                        if (((col1Left + col1Width - (lpright.leftMargin + lpright.width)) != gap)) {
                            RFormUtil.logInfo("AutoAdjustFormLayout", String.format(Locale.getDefault(), "layout adjusted:%s, old width:%d, new width:%d, source:%s", col1.getKey(), lpright.width, (lpright.leftMargin + lpright.width) + gap - col1Left, rightCol.getKey()));
                            lp.width = (lpright.leftMargin + lpright.width) + gap - col1Left;
                        }
                    }

                    widget1.setLayoutParams(lp);
                }
            }
        } else {
            //mobile(narrow screen) layout
            int top = 0;
            // Narrow screens ignore the design columns. Visible widgets are stacked in sorted
            // order with the same 20 px rule as stackWidgetsVertically.
            for (ColumnEditorView widget : widgets) {
                if (widget instanceof LineView) continue;
                Column c = widget.getColumn();
                if (c.isHidden()) continue;
                LayoutParams lp = (LayoutParams) widget.getLayoutParams();
                int lastTop = lp.topMargin;
                int lastHeight = lp.height;
                if (top == 0) {
                    top = lastTop + lastHeight;
                } else {
                    lp.topMargin = top;
                    top += lastHeight;
                    if (!(widget instanceof LabelView) || c.getColumnLink() != null) {
                        top += 20;
                    }
                }
                widget.setLayoutParams(lp);
            }
            // Widens, re-measures and restacks all widgets, including hidden ones, using the
            // heights found after widening.
            stackWidgetsVertically();
        }
    }

    /**
     * Method For Save Record
     */
    final void saveRecord(boolean showPrintDialog, RFormUtil.RecordCallback callback) {
        // The busy state is shown and edit mode is ended before posting, so the record is sent
        // after editing has stopped.
        showBusy();
        exitEditMode();
        // After a cancel, a record whose action is neither Insert nor Update is marked Update so
        // that the post still writes it.
        if (cancelled && currentRecord != null && currentRecord.getAction() != FormRecord.RecordAction.Insert && currentRecord.getAction() != FormRecord.RecordAction.Update)
            currentRecord.setAction(FormRecord.RecordAction.Update);
        post2(new PostFormRecordTask(ReportInScreen.this, showPrintDialog, callback));
    }

    private void purgeExecutors() {
        // purge only removes cancelled tasks still waiting in the queue; running tasks keep
        // running. It is called only while at least one thread is active.
        if (backgroundExecutor != null && backgroundExecutor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpe = (ThreadPoolExecutor) backgroundExecutor;
                if (tpe.getActiveCount() > 0) {
                    tpe.purge();
                }
        }
        if (executor != null && executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) executor;
            if (tpe.getActiveCount() > 0) {
                tpe.purge();
            }
        }
    }
}
