/*
 * Draws a zoomable one-day timeline of movements in one of three modes: bars comparing each bin's
 * count today with its mean, a heat grid of day rows by bins, or day rows of dots. show stores the
 * data and the mode, then recomputes the vertical scale and the row count. onDraw then recomputes
 * the plot box (left, width, bottom, height) on every pass. Pinch, drag and double tap change the
 * visible window (start and span, in minutes), and clamp redraws. Taps map back through that same
 * layout, and in dot mode through the dot centres recorded by the last draw, to the callbacks.
 */
package com.zendanor.standarddelivery;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

final class MovementChart extends View {
    /**
     * Receives a tapped bin with a null point in bar mode, or -1 with the tapped point in dot
     * mode.
     */
    interface Inspection { void show(int bucket, MovementPlot.Point point); }
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScreenStyle style;
    private final String todayLabel, yesterdayLabel, nowLabel;private final Inspection inspect;private final ScaleGestureDetector pinch;
    /**
     * Centre y of each dot drawn on the last pass, used by inspectAt for hit-testing; points that
     * were skipped are absent.
     */
    private final GestureDetector drag;private final Map<MovementPlot.Point,Float> dotY=new HashMap<>();
    /**
     * span is the visible window in minutes (60 to 1440) and start is its first minute; left,
     * width, height and bottom are the plot box from the last onDraw and stay zero until the first
     * draw.
     */
    private float span=24*60,start,left,width,height,bottom,downX,downY;
    /**
     * max is the count at the top of the bar scale; firstDay is the age in days of the top row,
     * and rows is how many ages are shown.
     */
    private int densityRadius,max,firstDay,rows;private boolean heat,scaling,byDay;
    /**
     * method selects how heat cells are shaded; selectedCell receives a tapped heat cell's age and
     * bin.
     */
    private int method;private BiConsumer<Integer,Integer> selectedCell;private MovementPlot data;
    MovementChart(LocalizedActivity activity, ScreenStyle style, Inspection inspect){
        super(activity);this.style=style;todayLabel=activity.text("Today");
        yesterdayLabel=activity.text("Yesterday");nowLabel=activity.text("Now");
        this.inspect=inspect;setClickable(true);setFocusable(true);
        pinch=new ScaleGestureDetector(activity,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override public boolean onScale(ScaleGestureDetector detector){
                // Keeps the minute under the pinch focus fixed: with span 1440 and scale factor 2,
                // next is 720, and a focus halfway across moves start by 0.5*720 = 360, showing
                // minutes 360 to 1080.
                float focus=(detector.getFocusX()-left)/width;
                float next=Math.max(60,Math.min(24*60,span/detector.getScaleFactor()));
                start+=focus*(span-next);span=next;clamp();return true;
            }});
        drag=new GestureDetector(activity,new GestureDetector.SimpleOnGestureListener(){
            @Override public boolean onDown(MotionEvent event){return true;}
            @Override public boolean onScroll(MotionEvent first,MotionEvent current,float distanceX,float distanceY){
                // Pixel scroll becomes minutes at the current scale, so 100 px on a 1000 px plot
                // showing 720 minutes moves start by 72; it is ignored while a second finger is
                // down, so a pinch does not also pan.
                if(!scaling&&width>0){start+=distanceX*span/width;clamp();} return true;}
            // Resetting span to the whole day makes clamp force start back to 0.
            @Override public boolean onDoubleTap(MotionEvent event){span=24*60;clamp();return true;}
            @Override public boolean onSingleTapConfirmed(MotionEvent event){inspectAt(event.getX(),event.getY());return true;}
        });
    }
    /**
     * Plain bar or dot view: no density dots, no heat, rows taken from the data and no cell
     * callback.
     */
    void show(MovementPlot data, boolean byDay){show(data,byDay,0,false,0,0,0,null);}
    void show(MovementPlot data, boolean byDay, int densityDp, boolean heat, int firstDay,
              int rows, int method, BiConsumer<Integer,Integer> selectedCell){
        // A positive densityDp switches dot mode to translucent dots of fixed size on the row
        // centre; dotY is emptied so taps before the next draw find no stale dots.
        densityRadius=style.dp(densityDp);this.heat=heat;this.firstDay=firstDay;
        this.byDay=byDay;this.rows=Math.max(1,rows);dotY.clear();
        this.method=method;this.selectedCell=selectedCell;this.data=data;
        // Heat mode skips the scale and row work below; max is at least 1 in every mode, so y
        // never divides by zero.
        if(heat){max=5;invalidate();return;}max=1;
        // Passing rows 0 in dot mode grows the row count to cover the oldest point, so ages 0 to 6
        // give 7 rows; bar mode instead raises max to the largest of today's counts and the
        // rounded-up means, so a mean of 2.3 needs 3.
        if(this.byDay){if(rows==0)for(var point:this.data.points)this.rows=Math.max(this.rows,point.age+1);}
        else for(int i=0;i<this.data.today.length;i++)max=Math.max(max,Math.max(this.data.today[i],(int)Math.ceil(this.data.mean(i))));
        invalidate();
    }
    /**
     * Holds start between 0 and 1440-span and requests a redraw; every gesture path ends here.
     */
    private void clamp(){start=Math.max(0,Math.min(start,24*60-span));invalidate();}
    /**
     * Maps a minute to a pixel with the last layout; minutes outside the window fall outside the
     * plot and are clipped or skipped.
     */
    private float x(double minute){return left+(float)(minute-start)*width/span;}
    /**
     * Maps a count to a pixel: 0 at bottom and max at the top of the plot.
     */
    private float y(double count){return bottom-height*(float)count/max;}
    static int strengthColor(ScreenStyle style,int strength){
        int red=(style.palette.plotAccent>>16)&255,green=(style.palette.plotAccent>>8)&255;
        // Alpha rises by 40 per strength step from 55, so strength 1 gives 95 and strength 5 gives
        // 255, over the accent's RGB.
        int blue=style.palette.plotAccent&255,alpha=55+strength*40;
        return alpha<<24|red<<16|green<<8|blue;
    }
    /**
     * Minutes since midnight as zero-padded hours and minutes, so 90 gives 01:30; Locale.ROOT
     * keeps ASCII digits.
     */
    static String clock(int minutes){return String.format(Locale.ROOT,"%02d:%02d",minutes/60,minutes%60);}
    /**
     * Offsets 0 and 1 use the localized words; older rows show month/day counted back from the
     * plot's clock.
     */
    private String dayLabel(int offset){
        if(offset==0)return todayLabel;if(offset==1)return yesterdayLabel;
        LocalDate date=data.clock.toLocalDate().minusDays(offset);
        return String.format(Locale.ROOT,"%02d/%02d",date.getMonthValue(),date.getDayOfMonth());
    }
    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);if(data==null)return;paint.setTextSize(style.dp(11));paint.setStrokeWidth(style.dp(1));
        // The margin must fit the widest scale label and be at least 23dp; heat and dot modes
        // replace it with room for their date labels.
        paint.setStyle(Paint.Style.FILL);left=Math.max(style.dp(23),paint.measureText(""+max)+style.dp(7));
        if(heat)left=paint.measureText("00/00")+style.dp(10);
        if(byDay)left=Math.max(paint.measureText("00/00"),Math.max(paint.measureText(todayLabel),paint.measureText(yesterdayLabel)))+style.dp(9);
        // Leaves 19dp on the right and 22dp below for the time labels, with extra room above in
        // dot mode for the Now label.
        width=getWidth()-left-style.dp(19);bottom=getHeight()-style.dp(22);height=bottom-style.dp(byDay?18:14);
        // inspectAt and scrolling both need a positive width, so they do nothing until a draw
        // succeeds.
        if(width<=0||height<=0)return;
        paint.setTextAlign(Paint.Align.RIGHT);
        // The grid appears in bar mode only, in about four steps: max 10 gives step 3 and lines at
        // 0, 3, 6 and 9.
        for(int value=0,step=Math.max(1,(max+3)/4);!heat&&!byDay&&value<=max;value+=step){
            paint.setColor(style.palette.line);canvas.drawLine(left,y(value),left+width,y(value),paint);
            paint.setColor(style.panelSecondary);canvas.drawText(""+value,left-style.dp(5),y(value)+style.dp(4),paint);
        }
        if(heat){drawHeat(canvas);paint.setColor(style.panelSecondary);}if(byDay)drawDays(canvas);
        // Two or four intervals give three or five labels spread evenly across the visible window,
        // not at fixed clock hours.
        paint.setTextAlign(Paint.Align.CENTER);int marks=width>style.dp(240)?4:2;
        for(int i=0;i<=marks;i++){int minute=Math.round(start+span*i/marks);canvas.drawText(clock(minute),x(minute),getHeight()-style.dp(4),paint);}
        // Clips bars, dots and the now marker to the plot plus a small margin, so
        // zoomed-out-of-view content is hidden.
        canvas.save();canvas.clipRect(left-style.dp(4),0,left+width+style.dp(4),bottom+style.dp(2));
        if(!byDay){
            // Heat mode has no now marker, but the clip must still be restored before returning.
            if(heat){canvas.restore();return;}
            // This is the pixel width of one bin at the current zoom; the mean bar uses 90% of it
            // and today's bar 46%, drawn on top, so both stay visible.
            float barWidth=width*data.bin/span;
            for(int i=0;i<data.today.length;i++){
                float mid=x((i+.5)*data.bin);paint.setColor(style.panelSecondary);paint.setAlpha(85);
                if(data.sums[i]>0)canvas.drawRect(mid-.45f*barWidth,y(data.mean(i)),mid+.45f*barWidth,bottom,paint);
                paint.setColor(style.palette.plotAccent);
                if(data.today[i]>0)canvas.drawRect(mid-.23f*barWidth,y(data.today[i]),mid+.23f*barWidth,bottom,paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);paint.setColor(style.panelInk);
        // Dashed marker at the current minute: 3dp dashes every 6dp, drawn upwards from the
        // bottom.
        for(float line=bottom;line>=bottom-height;line-=style.dp(6))
            canvas.drawLine(x(data.now),line,x(data.now),line-style.dp(3),paint);
        canvas.restore();
    }
    /**
     * A click with no coordinates, such as from a keyboard or accessibility, inspects the centre
     * of the plot.
     */
    @Override public boolean performClick(){super.performClick();inspectAt(left+width/2,bottom-height/2);return true;}
    private void drawHeat(Canvas canvas){
        // The gap shrinks to 14% of a bin's pixel width when bins are narrow, so cells do not
        // vanish when zoomed out.
        float rowHeight=height/rows;float gap=Math.min(style.dp(1),(width*data.bin/span)*.14f);
        for(int day=0;day<rows;day++){int age=firstDay+day;LocalDate date=data.clock.toLocalDate().minusDays(age);
            float top=bottom-height+day*rowHeight;paint.setColor(style.panelInk);
            canvas.drawText(String.format(Locale.ROOT,"%02d/%02d",date.getMonthValue(),date.getDayOfMonth()),
                    left-style.dp(5),top+rowHeight/2f+style.dp(4),paint);
            for(int bucket=0;bucket<data.today.length;bucket++){
                // Cells are trimmed to the plot edges; a cell lying fully outside the window
                // collapses and is skipped.
                float leftX=Math.max(left,x(bucket*data.bin))+gap,rightX=Math.min(left+width,x((bucket+1)*data.bin))-gap;
                if(leftX>=rightX)continue;MovementPlot.Cell cell=data.cell(age,bucket);
                // Empty bins later today have not happened yet, so they stay blank instead of
                // being shaded as empty.
                if(cell==null&&age==0&&bucket*data.bin>data.now)continue;
                // Empty cells get alpha 22; with rated values, unrated cells get 40 and rated ones
                // get 52 plus 40 per unit (value 2.5 gives 152); count shading reaches 252 at
                // peakCount.
                paint.setColor(cell==null?style.panelSecondary:style.palette.plotAccent);
                if(cell==null)paint.setAlpha(22);
                // Method 3 shades by count; the others by the rated value.
                else if(method==3)paint.setAlpha(52+Math.round(cell.total*200f/data.peakCount));
                else paint.setAlpha(cell.rated==0?40:(int)(cell.value(method)*40.0+52.0));
                canvas.drawRect(leftX,top+1,rightX,top+rowHeight-1,paint);
                // Unrated cells also get a diagonal stroke, so they read differently from low
                // ratings.
                if(method!=3&&cell!=null&&cell.rated==0){
                    paint.setColor(style.panelSecondary);canvas.drawLine(leftX,top+rowHeight-2,rightX,top+2,paint);
                }
            }
        }
    }
    private void drawDays(Canvas canvas){
        dotY.clear();float rowHeight=height/rows;
        // Dots are at most 4dp or 14.5% of a row; step (one diameter plus a pixel) is the least
        // spacing before a dot must move to another lane.
        float radius=densityRadius>0?densityRadius:Math.min(style.dp(4),.145f*rowHeight),step=radius*2+1;
        // Lane offsets from the row centre: middle, then above, then below.
        float[] lanes={0,-step,step};
        // Last dot x per row and lane; starting at 0 leaves every lane free for the first dot.
        float[][] occupied=new float[rows][3];
        for(int day=0;day<rows;day++){
            int age=firstDay+day;float top=bottom-height+day*rowHeight;
            paint.setColor(age==0?style.panelInk:style.panelSecondary);
            canvas.drawText(dayLabel(age),left-style.dp(6),top+rowHeight/2f+style.dp(4),paint);
            paint.setColor(age==0?style.palette.plotAccent:style.panelSecondary);paint.setAlpha(age==0?26:13);
            canvas.drawRoundRect(left,top+1,left+width,top+rowHeight-1,style.dp(4),style.dp(4),paint);
            // The part of today's row after now is covered with translucent paper to mark time
            // that has not happened yet.
            if(age==0&&data.now<start+span){paint.setColor(style.palette.paper);paint.setAlpha(195);
                canvas.drawRect(Math.max(left,x(data.now)),top+1,left+width,top+rowHeight-1,paint);}
        }
        paint.setColor(style.panelSecondary);paint.setTextAlign(Paint.Align.CENTER);
        // Now is labelled only while it lies in the window, and the label is kept whole inside the
        // plot's sides.
        if(data.now>=start&&data.now<=start+span){
            float labelWidth=paint.measureText(nowLabel)/2f;
            canvas.drawText(nowLabel,Math.max(left+labelWidth,Math.min(left+width-labelWidth,x(data.now))),style.dp(12),paint);
        }
        for(MovementPlot.Point point:data.points){int day=point.age-firstDay;
            // Points outside the shown rows or minutes are neither drawn nor recorded, so they
            // cannot be tapped.
            if(day<0||day>=rows||point.minute<start||point.minute>start+span)continue;float dotX=x(point.minute);
            // Density mode stacks translucent dots on the row centre, so clusters show darker;
            // lanes and strength are ignored.
            if(densityRadius>0){float dotCenterY=bottom-height+(day+.5f)*rowHeight;dotY.put(point,dotCenterY);
                paint.setColor(style.palette.plotAccent);paint.setAlpha(64);
                canvas.drawCircle(dotX,dotCenterY,radius,paint);
                continue;}
            // First lane with room for the dot, otherwise the lane whose last dot lies furthest left.
            int lane=-1,oldest=0;for(int candidate=0;candidate<occupied[day].length;candidate++){
                if(dotX-occupied[day][candidate]>=step){lane=candidate;break;}
                if(occupied[day][candidate]<occupied[day][oldest])oldest=candidate;}
            if(lane<0)lane=oldest;
            // Recording dotX keeps that lane busy until a later dot lies at least step to its
            // right.
            occupied[day][lane]=dotX;float dotCenterY=bottom-height+(day+.5f)*rowHeight+lanes[lane];dotY.put(point,dotCenterY);
            // Strength 0 is drawn as a hollow grey ring; other strengths are filled with
            // strengthColor.
            int strength=point.event.strength;paint.setStyle(strength==0?Paint.Style.STROKE:Paint.Style.FILL);
            paint.setColor(strength==0?style.panelSecondary:strengthColor(style,strength));
            canvas.drawCircle(dotX,dotCenterY,radius,paint);}
        // Restores fill style, since the last dot may have left stroke set.
        paint.setStyle(Paint.Style.FILL);paint.setColor(style.panelSecondary);
    }
    private void inspectAt(float eventX,float eventY){
        if(data==null||width<=0)return;
        // The tap becomes a minute through start and span, then a bin: with start 360, span 720
        // and 30-minute bins, a tap halfway across gives minute 720 and bin 24.
        if(!byDay){int bucket=(int)((start+(eventX-left)*span/width)/data.bin);
            if(bucket<0||bucket>=data.today.length||eventX<left||eventX>left+width)return;
            // The row comes from the tap's depth in the plot scaled by rows; the callback gets
            // that row's age, not its index.
            if(heat){int day=(int)((eventY-bottom+height)*rows/height);
                if(day>=0&&day<rows)selectedCell.accept(firstDay+day,bucket);}
            else inspect.show(bucket,null);return;}
        MovementPlot.Point selected=null;double distance=Double.MAX_VALUE;
        // Only dots from the last draw in the tapped row compete; the nearest within 22dp wins,
        // and on a tie the later point wins.
        for(MovementPlot.Point point:data.points){Float dotCenterY=dotY.get(point);if(dotCenterY==null)continue;
            if(point.age!=firstDay+(int)((eventY-bottom+height)*rows/height))continue;
            double current=Math.hypot(x(point.minute)-eventX,dotCenterY-eventY);
            if(current<=distance){distance=current;selected=point;}}
        if(selected!=null&&distance<=style.dp(22))inspect.show(-1,selected);
    }
    @Override public boolean onTouchEvent(MotionEvent event){
        // A new gesture resets scaling and asks ancestors, such as a scrolling container, not to
        // take the touch.
        int action=event.getActionMasked();if(action==MotionEvent.ACTION_DOWN){downX=event.getX();downY=event.getY();scaling=false;
            getParent().requestDisallowInterceptTouchEvent(true);}
        if(event.getPointerCount()>1)scaling=true;
        // A mostly vertical move beyond 10dp hands the gesture back to the parent so it can
        // scroll; a pinch keeps it.
        if(!scaling&&Math.abs(event.getY()-downY)>style.dp(10)&&Math.abs(event.getY()-downY)>Math.abs(event.getX()-downX))
            getParent().requestDisallowInterceptTouchEvent(false);
        // Both detectors see every event; scaling, set above, stops the drag detector from panning
        // during a pinch.
        pinch.onTouchEvent(event);drag.onTouchEvent(event);
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)
            getParent().requestDisallowInterceptTouchEvent(false);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
