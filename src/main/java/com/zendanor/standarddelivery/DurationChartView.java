/*
 * Draws a chart of a DurationPlot onto a Canvas. It draws horizontal tick rules with labels on the
 * left and axis markers underneath. Over these it draws dots, step segments or a strength
 * timeline, with an optional average line and a highlighted point. Horizontal positions come from
 * fractions the plot supplies. These pass through one shared Viewport, which pinch zooming,
 * horizontal drags and ensureVisible all change. Vertical positions scale seconds between the
 * first drawn tick and the plot's top. show must run before anything is drawn. onDraw recomputes
 * bounds, and tap selection reuses the layout from the last draw.
 */
package com.zendanor.standarddelivery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.IntConsumer;

final class DurationChartView extends View {
	private final ScreenStyle style;
	private final NumberFormat tickFormat;
	private final NumberFormat timeFormat;
	private final IntConsumer onSelected;
	/**
	 * compact picks smaller labels, a left axis line, every other tick rule and the shorter
	 * content descriptions.
	 */
	private final boolean compact;
	private final int dot;
	private final Paint labels;
	private final Paint timeLabels;
	private final Paint marks = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaling;
	private final RectF bounds = new RectF();
	private final int inset;
	private final int ink;
	private final int accent;
	private final int grid;
	private final int trend;

	/**
	 * Kept across show calls and reset only when the plot object or the step mode changes, so
	 * redrawing the same plot keeps the zoom.
	 */
	private final DurationPlot.Viewport viewport = new DurationPlot.Viewport();
	private DurationPlot plot;
	/**
	 * Starts at -1; the highlight is drawn only when plot.visibleAt accepts the index.
	 */
	private int selected = -1;
	private boolean showAverage;
	private boolean step;
	/**
	 * Set when a second finger lands and cleared on the next ACTION_DOWN; while set, the tap
	 * detector gets no events.
	 */
	private boolean multipleTouches;

	DurationChartView(Context context, ScreenStyle style, IntConsumer select) {
		// A chart without a selection callback is treated as minimal, so a chart that cannot be
		// tapped also gets the compact layout.
		this(context, style, select, select == null);
	}

	DurationChartView(Context context, ScreenStyle style, IntConsumer select, boolean minimal) {
		super(context);
		this.style = style;
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		tickFormat = NumberFormat.getNumberInstance(locale);
		timeFormat = NumberFormat.getNumberInstance(locale);
		onSelected = select;
		compact = minimal;
		// Only the paint of the styled label is kept, at size 11 or 13 depending on compact mode.
		labels = new Paint(style.label("", minimal ? 11 : 13, style.panelSecondary)
				.getPaint());
		labels.setTextAlign(Paint.Align.RIGHT);
		labels.setColor(style.panelSecondary);
		// Copied before its alignment changes, so both paints share size and colour; tick labels
		// end at a fixed x, while marker labels are placed by their midpoint.
		timeLabels = new Paint(labels);
		timeLabels.setTextAlign(Paint.Align.CENTER);
		// Marker numbers are whole and ungrouped, so sample 1200 shows as "1200"; tick labels keep
		// up to two decimals, such as 2.5.
		timeFormat.setMaximumFractionDigits(0);
		timeFormat.setGroupingUsed(false);
		tickFormat.setMaximumFractionDigits(2);
		ink = style.panelInk;
		accent = style.palette.plotAccent;
		grid = style.palette.line;
		trend = style.panelSecondary;
		inset = style.dp(10);
		dot = style.dp(4);
		// With no callback neither detector exists, and onTouchEvent returns before it would use
		// them.
		gestures = select == null ? null : new GestureDetector(context, new ChartGestures());
		scaling = select == null ? null : new ScaleGestureDetector(context, new ChartScaling());
		if (scaling != null) scaling.setQuickScaleEnabled(false);
	}

	void show(DurationPlot values, int highlighted, boolean showTrend) {
		show(values, highlighted, showTrend, false);
	}

	void show(DurationPlot values, int highlighted, boolean showTrend, boolean drawSteps) {
		// Step drawing is only allowed on charts that accept selection.
		drawSteps = onSelected != null && drawSteps;
		// The check uses reference identity, so a new plot object with equal data still resets the
		// zoom.
		if (plot != values || step != drawSteps) viewport.reset();
		plot = values;
		selected = highlighted;
		// The average line is only drawn for the duration metric, whatever showTrend says.
		showAverage = showTrend && plot.metric == DurationPlot.Metric.DURATION;
		step = drawSteps;
		if (compact && plot.metric == DurationPlot.Metric.DURATION) {
			setContentDescription(style.text("Recent duration chart (%d contractions)", values.points.size()));
		} else if (compact) {
			setContentDescription(style.text("Timer chart"));
		} else {
			setContentDescription(style.text(description(plot.metric)));
		}
		invalidate();
	}

	void resetViewport() {
		viewport.reset();
		invalidate();
	}

	void ensureVisible(int index) {
		// Does nothing before show or for an index the plot does not show; otherwise it uses the
		// same fraction that x() draws with in the current mode.
		if (plot != null && plot.visibleAt(index)) {
			viewport.ensureVisible(plot.pointFraction(index, step));
			invalidate();
		}
	}

	private static String description(DurationPlot.Metric metric) {
		switch (metric) {
			case STANDARD_DEVIATION:
				return "Standard deviation chart. Use Previous or Next to inspect points.";
			case STRENGTH:
				return "Strength chart. Use Previous or Next to inspect points.";
			case INTERVAL:
				return "Interval chart. Use Previous or Next to inspect points.";
			case REST:
				return "Rest chart. Use Previous or Next to inspect points.";
			default:
				return "Duration chart. Use Previous or Next to inspect points.";
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (plot == null || plot.points.isEmpty()) return;
		int steps = plot.yTickCount();
		int low = firstTick();
		// Indexed by tick number; when the first tick is 1, slot 0 stays null and is never read,
		// because both loops start at low.
		String[] ruleLabels = new String[steps + 1];
		float widest = 0;
		for (int i = low; i <= steps; ++i) {
			ruleLabels[i] = tickFormat.format(plot.tickSeconds * i);
			widest = Math.max(widest, labels.measureText(ruleLabels[i]));
		}
		float labelHeight = labels.descent() - labels.ascent();
		// The left edge leaves room for the widest tick label, the top leaves half a label so the
		// top label is not cut off, and the bottom leaves a row for marker labels; with widest 30,
		// inset 10 and label height 16, this gives left 40, top 13 and bottom at height minus 26.
		bounds.set(widest + inset, labelHeight / 2 + inset / 2f, getWidth() - inset,
				getHeight() - labelHeight - inset);
		if (!compact) {
			// The full chart leaves extra room beside the tick labels and above the plot.
			bounds.left += inset;
			bounds.top += inset / 2f;
		}
		if (bounds.isEmpty()) return;
		// Distance from the baseline to the text's vertical centre; subtracting it centres each
		// label on its rule.
		float labelBaseline = (labels.ascent() + labels.descent()) / 2;
		if (compact) {
			marks.setColor(grid);
			canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, marks);
		}
		for (int i = low; i <= steps; ++i) {
			// Compact charts draw only even ticks plus the top one: with 5 steps, ticks 0, 2, 4
			// and 5.
			if (compact && i % 2 != 0 && i != steps) continue;
			float y = y(plot.tickSeconds * i);
			marks.setColor(grid);
			// Step mode skips the zero rule.
			if (!step || i != 0) canvas.drawLine(bounds.left, y, bounds.right, y, marks);
			if (compact) {
				marks.setColor(trend);
				canvas.drawLine(bounds.left - inset / 3f, y, bounds.left, y, marks);
			}
			canvas.drawText(ruleLabels[i], bounds.left - (compact ? inset / 2f : inset),
				y - labelBaseline, labels);
		}
		drawAxisMarkers(canvas, compact);

		// Rules and labels are already drawn, so the clip only limits the data marks; points that
		// zoom pushes outside the plot stay off the labels, while the margins keep edge dots
		// whole.
		int clip = canvas.save();
		if (viewport.zoomed()) {
			canvas.clipRect(bounds.left - inset / 2f, bounds.top - inset,
					bounds.right + inset / 2f, bounds.bottom + inset);
		}
		if (showAverage) drawAverage(canvas);
		if (step) drawSteps(canvas);
		else drawPoints(canvas);
		// The highlight is drawn last, as an ink disc 1.8 dots wide behind an accent dot, so it
		// sits above all other marks.
		if (plot.visibleAt(selected)) {
			float y = y(plot.valueAt(selected));
			marks.setColor(ink);
			canvas.drawCircle(x(selected), y, dot * 1.8f, marks);
			marks.setColor(accent);
			canvas.drawCircle(x(selected), y, dot, marks);
		}
		canvas.restoreToCount(clip);
	}

	private void drawPoints(Canvas canvas) {
		marks.setColor(ink);
		for (int i = plot.firstVisibleIndex(); i < plot.points.size(); ++i) {
			// Points before firstVisibleIndex are never visited, and the rest are still filtered
			// through visibleAt.
			if (plot.visibleAt(i)) canvas.drawCircle(x(i), y(plot.valueAt(i)), dot, marks);
		}
	}

	private void drawSteps(Canvas canvas) {
		marks.setColor(ink);
		// marks is shared by every drawing step, so each path that widens the stroke sets it back
		// to 0 before returning.
		marks.setStrokeWidth(Math.max(1, dot / 2f));
		if (plot.usesStrengthTimeline()) {
			drawStrengthSteps(canvas);
			marks.setStrokeWidth(0);
			return;
		}
		// Each step runs flat from the point's left edge to the end of its interval, then rises to
		// the next visible point's level; i jumps by nextVisibleIndex, so the loop only ends once
		// that reaches the list size.
		for (int i = plot.firstVisibleIndex(); i < plot.points.size();) {
			int next = plot.nextVisibleIndex(i);
			float start = project(plot.stepEdge(i, false));
			float end = project(plot.intervalEndFraction(i, next));
			float y = y(plot.valueAt(i));
			canvas.drawLine(start, y, end, y, marks);
			if (plot.visibleAt(next)) canvas.drawLine(end, y, end, y(plot.valueAt(next)), marks);
			canvas.drawCircle(x(i), y, dot / 2f, marks);
			i = next;
		}
		marks.setStrokeWidth(0);
	}

	private void drawStrengthSteps(Canvas canvas) {
		// The timeline starts at strength zero, and a riser is drawn only where the level changes;
		// steps at strength 2 then 3 give risers 0→2 and 2→3, then a drop 3→0 at the end of the
		// timeline.
		float previous = y(0);
		for (DurationPlot.StrengthStep step : plot.strengthSteps) {
			float left = strengthX(step.startMillis);
			float right = strengthX(step.endMillis);
			float y = y(step.strength);
			if (previous != y) canvas.drawLine(left, previous, left, y, marks);
			canvas.drawLine(left, y, right, y, marks);
			previous = y;
		}
		if (previous != y(0)) {
			float tail = strengthX(plot.timelineSpan(true));
			canvas.drawLine(tail, previous, tail, y(0), marks);
		}
		for (int i = 0; i < plot.points.size(); ++i) {
			// Only zero-duration points get dots here; selectAt tests the same points as
			// zero-width candidates.
			if (plot.points.get(i).durationMillis != 0) continue;
			canvas.drawCircle(x(i), y(plot.valueAt(i)), dot / 2f, marks);
		}
	}

	private void drawAxisMarkers(Canvas canvas, boolean timer) {
		long span = plot.timelineSpan(step);
		long[] markerValues;
		// Number axes and zoomed or stepped time axes take their markers from the viewport.
		if (plot.numberAxis) markerValues = numberMarkersInViewport();
		else markerValues = step || viewport.zoomed() ? timeMarkersInViewport(span)
				: plot.timeMarkerOffsets();
		if (markerValues.length == 0) return;
		int last = markerValues.length - 1;
		// ascent is negative, so the label's top sits half an inset below the plot.
		float y = bounds.bottom + inset / 2f - timeLabels.ascent();
		String endText = formatMarker(markerValues[last]);
		// Where the last label would start if it sat against the right edge; interior labels that
		// reach past it are dropped.
		float endLimit = bounds.right - timeLabels.measureText(endText);
		float previousEnd = bounds.left;
		marks.setColor(timer ? trend : grid);
		String previousText = null;
		for (int i = 0; i <= last; ++i) {
			double value = plot.numberAxis ? plot.pointFraction((int) markerValues[i], step)
					: span == 0 ? 0.5 : markerValues[i] / (double) span;
			float x = Math.max(bounds.left, Math.min(project(value), bounds.right));
			// Compact charts draw a short tick under the axis; full charts draw a grid line from
			// the top.
			canvas.drawLine(x, timer ? bounds.bottom : bounds.top, x, bounds.bottom + inset / 3f, marks);
			String text = formatMarker(markerValues[i]);
			float width = timeLabels.measureText(text);
			// The label is kept inside the plot's width even when its marker is at an edge.
			float left = Math.max(bounds.left, Math.min(x - width / 2, bounds.right - width));
			// Skips repeated text and labels that would overlap the previous one, whose end
			// already includes an inset gap.
			if (text.equals(previousText) || left < previousEnd) continue;
			// Interior labels give way to the last label.
			if (i > 0 && i < last && (text.equals(endText) || left + width + inset > endLimit)) continue;
			canvas.drawText(text, left + width / 2, y, timeLabels);
			previousEnd = left + width + inset;
			previousText = text;
		}
	}

	private long[] numberMarkersInViewport() {
		int last = plot.points.size() - 1;
		// The small margin keeps points exactly on a viewport edge inside despite rounding.
		double firstEndpoint = viewport.start() - 0.000001;
		double lastEndpoint = viewport.start() + viewport.width() + 0.000001;
		int first = 0;
		while (first <= last && plot.pointFraction(first, step) < firstEndpoint) ++first;
		while (last >= first && plot.pointFraction(last, step) > lastEndpoint) --last;
		if (last < first) return new long[0];
		if (last == first) return new long[]{first};
		if (last == first + 1) return new long[]{first, last};
		// For visible samples 4 to 9 the markers are 4, 6 and 9.
		return new long[]{first, (first + last) / 2, last};
	}

	private String formatMarker(long value) {
		// Number axes show one-based sample numbers.
		return plot.numberAxis ? timeFormat.format(value + 1) : formatElapsed(value);
	}

	private long[] timeMarkersInViewport(long span) {
		// With a span of 600000, start 0.25 and width 0.5, the markers are 150000, 300000 and
		// 450000.
		long start = Math.round(viewport.start() * span);
		long end = Math.round(span * (viewport.start() + viewport.width()));
		long range = end - start;
		if (range == 0) return new long[]{start};
		if (range == 1) return new long[]{start, end};
		return new long[]{start, range / 2 + start, end};
	}

	private String formatElapsed(long millis) {
		// Units are truncated: 59999 ms shows 59s, and 3725000 ms becomes 62 minutes, shown as 1h
		// 2m with the seconds dropped.
		long seconds = millis / 1000;
		if (seconds < 60) return style.text("%ss", timeFormat.format(seconds));
		long minutes = seconds / 60;
		if (minutes < 60)
			return style.text("%1$sm %2$ss", timeFormat.format(minutes),
					timeFormat.format(seconds % 60));
		return style.text("%1$sh %2$sm", timeFormat.format(minutes / 60),
				timeFormat.format(minutes % 60));
	}

	private void drawAverage(Canvas canvas) {
		// The average covers every point from index 0, visible or not, unlike drawPoints.
		float previousX = x(0);
		float previousY = y(plot.averageSecondsAt(0));
		marks.setColor(trend);
		marks.setStrokeWidth(dot / 2f);
		canvas.drawCircle(previousX, previousY, dot / 2f, marks);
		for (int i = 1; i < plot.points.size(); ++i) {
			float x = x(i);
			float y = y(plot.averageSecondsAt(i));
			canvas.drawLine(previousX, previousY, x, y, marks);
			previousX = x;
			previousY = y;
		}
		marks.setStrokeWidth(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to the parent; bounds comes from the last draw, so an
		// undrawn chart ignores touches.
		if (onSelected == null || plot == null || plot.points.isEmpty() || bounds.isEmpty()) return false;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) multipleTouches = false;
		if (action == MotionEvent.ACTION_POINTER_DOWN && !multipleTouches) {
			// A second finger starts a zoom; keep the parent from intercepting it.
			multipleTouches = true;
			blockParentScroll(true);
			// Cancel the single-finger tap tracking so no tap is reported.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			gestures.onTouchEvent(cancel);
			cancel.recycle();
		}
		scaling.onTouchEvent(event);
		// The scale detector sees every event, the tap detector only single-finger gestures.
		if (!multipleTouches) gestures.onTouchEvent(event);
		// Only the end of the whole gesture gives scrolling back to the parent; lifting one finger
		// does not.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			blockParentScroll(false);
		}
		return true;
	}

	private void blockParentScroll(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
	}

	/**
	 * Every candidate is an index with a horizontal span; the nearest within range is reported
	 * through the callback.
	 */
	private boolean selectAt(float x, float y) {
		HitTest search = new HitTest(x, y);
		if (step && plot.usesStrengthTimeline()) {
			for (DurationPlot.StrengthStep segment : plot.strengthSteps) {
				// Segments with a negative index stand for no point and cannot be selected.
				if (segment.index < 0) continue;
				search.consider(segment.index, strengthX(segment.startMillis),
						strengthX(segment.endMillis));
			}
			for (int i = 0; i < plot.points.size(); ++i) {
				if (plot.points.get(i).durationMillis == 0)
					search.consider(i, x(i), x(i));
			}
		} else {
			for (int i = plot.firstVisibleIndex(); i < plot.points.size(); ++i) {
				if (!plot.visibleAt(i)) continue;
				float start = step ? project(plot.stepEdge(i, false)) : x(i);
				float end = step ? project(plot.intervalEndFraction(i, plot.nextVisibleIndex(i))) : start;
				search.consider(i, start, end);
			}
		}
		if (search.nearest < 0) return false;
		// Reports the click for accessibility before the callback runs.
		performClick();
		onSelected.accept(search.nearest);
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	private float x(int index) {
		return project(plot.pointFraction(index, step));
	}

	private float strengthX(double millis) {
		// Maps a time on the strength timeline to a screen position.
		return project(millis / plot.timelineSpan(true));
	}

	private float project(double fraction) {
		// The viewport turns a plot fraction into a visible fraction; if it gives 0.5 with left 40
		// and width 200, the result is 140.
		return bounds.left + (float) viewport.project(fraction) * bounds.width();
	}

	private float y(double seconds) {
		// With tickSeconds 2, first tick 1 and topSeconds 10, 6 seconds gives (6-2)/8 = 0.5, the
		// middle of the plot.
		double base = firstTick() * plot.tickSeconds;
		// The vertical scale starts at the first drawn tick.
		double fraction = (seconds - base) / (plot.topSeconds() - base);
		return bounds.bottom - (float) fraction * bounds.height();
	}

	private int firstTick() {
		// Strength charts outside step mode begin at the first tick, so they have no zero rule or
		// label.
		return plot.metric == DurationPlot.Metric.STRENGTH && !step ? 1 : 0;
	}

	private final class ChartGestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// A tap is confirmed only after the double-tap timeout, so a double tap resets the
			// zoom without also selecting.
			return plot != null && selectAt(event.getX(), event.getY());
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			resetViewport();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent start, MotionEvent current, float dx, float dy) {
			if (!viewport.zoomed() || start == null) return false;
			float horizontal = current.getX() - start.getX();
			float vertical = current.getY() - start.getY();
			// Drags that are mostly vertical return false without blocking the parent, so the page
			// can still scroll.
			if (Math.abs(horizontal) <= Math.abs(vertical)) return false;
			blockParentScroll(true);
			// dx is the distance scrolled in pixels since the last event, positive when the finger
			// moves left; dividing by the width turns it into a plot fraction.
			viewport.pan(dx / bounds.width());
			invalidate();
			return true;
		}
	}

	private final class ChartScaling extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Zooming needs at least two samples on a number axis or a nonzero span on a time
			// axis.
			if (plot.numberAxis ? plot.points.size() < 2 : plot.timelineSpan(step) == 0) return false;
			// The focus becomes a fraction of the plot width; fingers outside the plot give values
			// outside 0 to 1.
			double center = (detector.getFocusX() - bounds.left) / bounds.width();
			viewport.zoom(detector.getScaleFactor(), center);
			invalidate();
			return true;
		}
	}

	private final class HitTest {
		final float touchX;
		final float touchY;
		int nearest = -1;
		// Squared distance limit: taps more than two insets away select nothing.
		double closest = (double) inset * 4 * inset;
		/**
		 * Used only to break distance ties; infinity lets the first tied candidate win.
		 */
		float closestStart = Float.POSITIVE_INFINITY;

		HitTest(float x, float y) {
			touchX = x;
			touchY = y;
		}

		void consider(int index, float left, float right) {
			// Candidates lying wholly to the left or right of the plot, for example after panning,
			// are ignored.
			if (right < bounds.left || left > bounds.right) return;
			// Horizontal distance is zero for touches inside the segment.
			float dx = touchX - Math.max(left, Math.min(touchX, right));
			float dy = touchY - y(plot.valueAt(index));
			double distance = dx * dx + dy * dy;
			// Number axes measure from the point's x, time axes from the segment's left edge.
			float startDistance = Math.abs(touchX - (plot.numberAxis ? x(index) : left));
			// Ties go to the candidate whose start is closest to the touch.
			if (distance < closest || nearest >= 0 && distance == closest && startDistance < closestStart) {
				closest = distance;
				closestStart = startDistance;
				nearest = index;
			}
		}
	}
}
