/*
 * A custom Android view that draws a round record button: a peach halo, a filled inner circle, a
 * rim with a progress arc, a label in the middle, and either an info text or an elapsed-time line
 * above the circle. Sizes are derived from a fixed 120dp inner diameter, which setupPaints and
 * then setupBounds centre in the view on every size change. startRecord and stopRecord switch
 * isSpinning. While it is true, each onDraw calls scheduleRedraw, which pulses the alpha, widens
 * the halo by the averaged microphone level and posts the next frame, so the loop ends only when
 * spinning stops. onTouch sets isRecord from the touch position, and startRecord and
 * initCircleColor read it to choose Record, Send or Cancel.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.zangi.services.navigation.VoiceMessageManager;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class ProgressRecorder extends View implements View.OnTouchListener {
	private float MAX_RECORD_DURATION = 30000;
	private MediaRecorder mMediaRecorder;
	private float mVoiceDB = 0;
	/**
	 * Recent voice levels for a moving average. getVoiceDB removes one entry only when the size
	 * exceeds BUFFER_SIZE and then adds one, so the buffer holds at most BUFFER_SIZE + 1 entries:
	 * with 9 entries it drops to 8 and goes back to 9.
	 */
	private List<Float> buffer = new ArrayList<>();
	private int BUFFER_SIZE = 8;

	private int layoutHeight = 0;
	private int layoutWidth = 0;

	/**
	 * Inner circle diameter in pixels (120dp). Every bound and offset in setupBounds, onDraw,
	 * scheduleRedraw and incrementProgress is built from it.
	 */
	private int INNER_CIRCLES_SIZE;
	private int INFO_TOP_MARGIN;
	private int TIMER_TOP_MARGIN;
	private float INFO_TEXT_MARGIN;

	private int fullRadius = 100;
	private int circleRadius = 80;
	private float barLength = 60;
	private int barWidth = 20;
	private int rimWidth = 20;
	private int textSize = 20;
	private int infoTextSize = 19;
	private float contourSize = 0;

	private int padding = 0;
	private int paddingTop = padding;
	private int paddingBottom = padding;
	private int paddingLeft = padding;
	private int paddingRight = padding;

	private int barColor = 0xAA000000;
	private int contourColor = 0;
	private int circleColor = 0;
	private int circleColor2 = 0xff00;
	private int rimColor = 0xFFFFFFFF;
	private int textColor = 0xFF000000;
	private int infoTextColor = 0xFF000000;
	private int textColor2 = 0xFF000000;
	private Paint barPaint = new Paint();
	private Paint circlePaint = new Paint();
	private Paint circlePaint2 = new Paint();
	private Paint rimPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint infoTextPaint = new Paint();
	private Paint textPaint2 = new Paint();
	private Paint contourPaint = new Paint();
	private RectF innerCircleBounds = new RectF();
	private RectF innerCircleBounds2 = new RectF();
	private RectF circleBounds = new RectF();

	private float spinSpeed = 2;
	private int delayMillis = 30;
	private float progress = 0;
	boolean isSpinning = false;
	private int cachedProgress = 0;

	/**
	 * Boxed Longs. Arithmetic such as endtime - starttime unboxes them to long.
	 */
	Long starttime = System.currentTimeMillis();
	Long endtime = System.currentTimeMillis();
	private long duration;

	/**
	 * Top-left origin of the drawing. setupBounds chooses it so that the circle plus 1.5 bar
	 * widths on each side sits centred in the view.
	 */
	private float START_X = 0;
	private float START_Y = 0;
	/**
	 * Current pulse alpha, 0 to 255. progresser writes it and initCircleColor reuses it, so the
	 * colour stays in step with the pulse.
	 */
	private int alpha = 1;

	private String text = "";
	private String mtimerText = "0:00";
	private String timer;
    private String infotext = "Hold and talk. Release to send.";
	/**
	 * Empty until setText or setInfoText runs, and onDraw draws nothing for an empty array.
	 */
	private String[] splitText = {};
	private String[] splitInfoText = {};
	private String RECORD = "Record";
	private String CANCEL = "Cancel";
	private String SEND = "Send";

	private Context context;
	private boolean isRecord = false;
	View.OnTouchListener onTouchListener = null;

	public ProgressRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// This dp value is replaced by the computed margin in setupBounds.
		INNER_CIRCLES_SIZE = MediaUtils.dipToPx(120, context.getResources());
		TIMER_TOP_MARGIN = MediaUtils.dipToPx(25, context.getResources());
		INFO_TEXT_MARGIN = MediaUtils.dipToPx(5, context.getResources());

        // The localized labels are loaded before parseAttributes, which may call setText and
        // setInfoText.
        RECORD = context.getResources().getString(R.string.record_record);
        CANCEL = context.getResources().getString(R.string.record_cancel);
        SEND = context.getResources().getString(R.string.record_send);

		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.ProgressRecorder);
		parseAttributes(attributes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Keeps the size measured by super, so the view is not forced to be square.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutWidth = w;
		layoutHeight = h;
		// Paints are configured before the bounds because setupBounds reads text metrics (ascent
		// and descent) that depend on the text sizes set here.
		setupPaints();
		setupBounds();
		invalidate();
	}

	private void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);

		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		circlePaint2.setColor(Color.parseColor("#F9C5A6"));
		circlePaint2.setAntiAlias(true);
		circlePaint2.setStyle(Paint.Style.FILL);

		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		infoTextPaint.setColor(infoTextColor);
		infoTextPaint.setStyle(Paint.Style.FILL);
		infoTextPaint.setAntiAlias(true);
		infoTextPaint.setTextSize(infoTextSize);

		textPaint2.setColor(textColor2);
		textPaint2.setStyle(Paint.Style.FILL);
		textPaint2.setAntiAlias(true);
		textPaint2.setTextSize(textSize);

		contourPaint.setColor(contourColor);
		contourPaint.setAntiAlias(true);
		contourPaint.setStyle(Paint.Style.STROKE);
		contourPaint.setStrokeWidth(contourSize);
	}

	private void setupBounds() {
        int minValue = Math.min(layoutWidth, layoutHeight);
        int xOffset = layoutWidth - minValue;
        int yOffset = layoutHeight - minValue;


		// getPaddingTop and the other padding getters are overridden to return these same fields.
		// Each size change therefore adds the half-offset to the previously stored value. Example:
		// a 400x300 view has minValue 300 and xOffset 100, so left and right each gain 50.
		paddingTop = this.getPaddingTop() + (yOffset / 2);
		paddingBottom = this.getPaddingBottom() + (yOffset / 2);
		paddingLeft = this.getPaddingLeft() + (xOffset / 2);
		paddingRight = this.getPaddingRight() + (xOffset / 2);

		int width = getWidth();
		int height = getHeight();
		int displayDimension = INNER_CIRCLES_SIZE;

		// abs keeps the origin non-negative when the view is smaller than the circle. Example:
		// width 600, diameter 360, bar width 20 gives (600 - 360 - 60) / 2 = 90.
		START_X = Math.abs(width - INNER_CIRCLES_SIZE - 3.0f * barWidth) / 2.0f;
		// Subtracting twice the ascent, which is negative, reserves the height of two text lines,
		// leaving room for the timer and info text above the circle.
		START_Y = Math.abs(height - INNER_CIRCLES_SIZE - 3.0f * barWidth - 2
				* textPaint2.ascent()) / 2;

		TIMER_TOP_MARGIN = (int) (START_Y + (textPaint.descent() - textPaint
				.ascent())) / 2;

		INFO_TOP_MARGIN = (int) (START_Y / 2 + (infoTextPaint.descent() - infoTextPaint
				.ascent()));

		// The inner circle is inset 1.5 bar widths. circleBounds starts one bar width in and is
		// one bar width wider, so all three ovals share one centre and the rim lies half a bar
		// width outside the inner circle. innerCircleBounds2 (the halo) starts equal to the inner
		// circle.
		innerCircleBounds = new RectF(START_X + barWidth * 1.5f, START_Y + barWidth * 1.5f, START_X + displayDimension + barWidth * 1.5f, START_Y + displayDimension + barWidth * 1.5f);
		innerCircleBounds2 = new RectF(START_X + barWidth * 1.5f, START_Y + barWidth * 1.5f, START_X + displayDimension + barWidth * 1.5f, START_Y + displayDimension + barWidth * 1.5f);
		circleBounds = new RectF(START_X + barWidth, START_Y + barWidth, START_X + displayDimension + barWidth * 2, START_Y + displayDimension + barWidth * 2);

		fullRadius = (displayDimension - paddingRight - barWidth) / 2;
		circleRadius = fullRadius - barWidth + 1;
	}

	/**
	 * Each attribute falls back to the field's current default. The array is recycled at the end,
	 * so it must not be read after this call.
	 */
	private void parseAttributes(TypedArray a) {
		barWidth = (int) a.getDimension(R.styleable.ProgressRecorder_barWidth,
				barWidth);

		rimWidth = (int) a.getDimension(R.styleable.ProgressRecorder_rimWidth,
				rimWidth);

		spinSpeed = a.getDimension(R.styleable.ProgressRecorder_spinSpeed,
				spinSpeed);

		barLength = a
				.getDimension(R.styleable.ProgressRecorder_barLength, barLength);

		delayMillis = a.getInteger(R.styleable.ProgressRecorder_delayMillis,
				delayMillis);
		// A negative delay is replaced with 10 ms.
		if (delayMillis < 0) {
			delayMillis = 10;
		}

		if (a.hasValue(R.styleable.ProgressRecorder_text)) {
			setText(a.getString(R.styleable.ProgressRecorder_text));
		}

		if (a.hasValue(R.styleable.ProgressRecorder_infotext)) {
			setInfoText(a.getString(R.styleable.ProgressRecorder_infotext));
		}

		barColor = a.getColor(R.styleable.ProgressRecorder_barColor, barColor);

		textColor = a.getColor(R.styleable.ProgressRecorder_textColor,
				textColor);

		textColor2 = a.getColor(R.styleable.ProgressRecorder_textColor2,
				textColor2);

		rimColor = a.getColor(R.styleable.ProgressRecorder_rimColor, rimColor);

		circleColor = a.getColor(R.styleable.ProgressRecorder_circleColor,
				circleColor);

		contourColor = a.getColor(R.styleable.ProgressRecorder_contourColor,
				contourColor);

		textSize = (int) a.getDimension(R.styleable.ProgressRecorder_textSize,
				textSize);

		infoTextSize = (int) a.getDimension(R.styleable.ProgressRecorder_infoTextSize,
                infoTextSize);

		contourSize = a.getDimension(R.styleable.ProgressRecorder_contourSize,
				contourSize);

		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// While idle, the halo is reset to the inner circle's size on every frame, which undoes
		// any growth from scheduleRedraw or incrementProgress.
		if (!isSpinning) {
			innerCircleBounds2.set(START_X + barWidth * 1.5f, START_Y + barWidth * 1.5f, START_X + INNER_CIRCLES_SIZE + barWidth * 1.5f, START_Y + INNER_CIRCLES_SIZE + barWidth * 1.5f);
		}

		// The ovals are painted back to front: halo, inner circle, rim, then the progress arc. A
		// 360-degree sweep with a FILL paint gives a filled disc.
		canvas.drawArc(innerCircleBounds2, 360, 360, false, circlePaint2);
		canvas.drawArc(innerCircleBounds, 360, 360, false, circlePaint);
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
		// The arc starts at 12 o'clock (-90). While spinning, progresser returns 360, so the arc
		// is a full ring.
		canvas.drawArc(circleBounds, -90, progress, false, barPaint);

		float skip3 = 0;

		// skip3 and delta3 stay 0, so each line shares one baseline at the circle's vertical
		// centre and is only centred horizontally.
		for (String line : splitText) {
			float textWidth3 = textPaint.measureText(line);
			float delta3 = 0;
			canvas.drawText(line, getWidth() / 2 - textWidth3 / 2, circleBounds.centerY() + skip3 + delta3, textPaint);
		}

		if (isSpinning){
            // Elapsed time is measured from starttime, which startSpinning resets through
            // resetDuration.
            duration = System.currentTimeMillis() - starttime;
			timer = TimeFormatter.formatElapsedClock(duration);
		} else {
			if (progress <= 0){
				timer = "0:00";
			}
		}

		textPaint2.setColor(0xFF000000);
		if (isSpinning == false){
			for (int i = 0; i < splitInfoText.length; i++) {
				float infoTextWidth = infoTextPaint.measureText(splitInfoText[i]);
				float delta2 = 0;
				float startY2 = delta2 + (-infoTextPaint.ascent() - infoTextPaint.descent()) - infoTextPaint.ascent() * i;
				// A single line is raised by half an ascent. With several lines, the first moves
				// up and the rest move down by half of INFO_TEXT_MARGIN, opening a gap between
				// them.
				if (splitInfoText.length == 1) {
					canvas.drawText(splitInfoText[i], getWidth() / 2 - infoTextWidth / 2, startY2 + START_Y / 2 + infoTextPaint.ascent() / 2, infoTextPaint);
				} else if (i == 0) {
					canvas.drawText(splitInfoText[i], getWidth() / 2 - infoTextWidth / 2, startY2 - INFO_TEXT_MARGIN / 2 + START_Y / 2 + infoTextPaint.ascent(), infoTextPaint);
				} else {
					canvas.drawText(splitInfoText[i], getWidth() / 2 - infoTextWidth / 2, startY2 + INFO_TEXT_MARGIN / 2 + START_Y / 2 + infoTextPaint.ascent(), infoTextPaint);
				}
			}
		}else{
            // While recording, the timer is drawn first and infotext one info-text ascent lower,
            // separated by INFO_TEXT_MARGIN.
            canvas.drawText(timer, getWidth() / 2 - textPaint2.measureText(timer) / 2, START_Y / 2 + 0 + (-textPaint2.ascent() - textPaint2.descent()) - infoTextPaint.ascent() * 0 + textPaint2.ascent() - INFO_TEXT_MARGIN / 2, textPaint2);
            canvas.drawText(infotext, getWidth() / 2 - infoTextPaint.measureText(infotext) / 2, START_Y / 2 + 0 + (-textPaint2.ascent() - textPaint2.descent()) - infoTextPaint.ascent() * 1 + textPaint2.ascent() + INFO_TEXT_MARGIN / 2, infoTextPaint);
		}

		// This continues the animation loop. scheduleRedraw posts a delayed invalidate, which
		// calls onDraw again until isSpinning turns false.
		if (isSpinning) {
			scheduleRedraw();
		}
	}

	/**
	 * Converts arc degrees to milliseconds. Example: 180 degrees of 30000 gives 15000.
	 */
	private float currentduration(float progres, float maxduration){
		return progres * maxduration / 360;
	}

	/**
	 * maxduration is not read and the result is always 360. The real effect is setting the pulse
	 * alpha on circlePaint and barPaint. Example: 1500 ms gives remain 1.5, so |1.5 - 1| / 1 = 0.5
	 * and alpha 127; 0 ms gives 255 and 1000 ms gives 0.
	 */
	private float progresser(float timePassed, float maxduration){
		float pulsationTime = 2.0f;
        float angle1;
        angle1 = 360;
        // alpha pulses between 255 and 0 and back every pulsationTime seconds
        float remain = (timePassed / 1000) % pulsationTime;
        float truncProgres = Math.abs(remain - pulsationTime / 2) / (pulsationTime / 2) ;
        alpha = (int) (truncProgres * 255);
		circlePaint.setAlpha(alpha);
		barPaint.setAlpha(alpha);
        return angle1;
	}

	public void setMediaRecorder(MediaRecorder MMediaRecorder){
		this.mMediaRecorder = MMediaRecorder;
	}

	public float getVoiceDB(){
		// The recorder is fetched from VoiceMessageManager on every call, which overwrites
		// whatever setMediaRecorder stored.
		mMediaRecorder = VoiceMessageManager.getInstance().getRecorder();
		if (buffer.size() > BUFFER_SIZE) {
			buffer.remove(0);
		}
		buffer.add((float) MediaUtils.amplitudeToLevel(MediaUtils.getSmoothedAmplitude(mMediaRecorder)));
		float sum = 0;
		for (Float db : buffer) {
			sum += db;
		}
		// The division never sees an empty buffer, because one value is always added first.
		return sum / buffer.size();
	}

	/**
	 * The halo grows by the averaged level in pixels on every side. Example: a level of 10 widens
	 * its diameter by 20.
	 */
	private void scheduleRedraw() {
		float timeGap = System.currentTimeMillis() - starttime;
		progress = progresser(timeGap, MAX_RECORD_DURATION);
		mVoiceDB = getVoiceDB();
		float displayDimension = INNER_CIRCLES_SIZE;
		innerCircleBounds2.set(START_X + barWidth * 1.5f - mVoiceDB, START_Y + barWidth * 1.5f - mVoiceDB, START_X + displayDimension + barWidth * 1.5f + mVoiceDB, START_Y + displayDimension + barWidth * 1.5f + mVoiceDB);
		postInvalidateDelayed(delayMillis);
	}

	long timespend = 0;
	/**
	 * Returns the span of the last finished session. stopSpinning stores it through resetDuration,
	 * and startSpinning zeroes it.
	 */
	public long getDuration() {
		return timespend;
	}

	/**
	 * The span must be taken before both timestamps are reset to now, or it would always be zero.
	 */
	private void resetDuration(){
		timespend = endtime - starttime;
		starttime = System.currentTimeMillis();
		endtime = System.currentTimeMillis();
	}

	public boolean isSpinning() {
		return isSpinning;
	}

	public void resetCount() {
		progress = 0;
		setText(RECORD);
		invalidate();
	}

	/**
	 * Restores full alpha, because the pulse can leave a partial value. endtime is set before
	 * resetDuration so the stored span covers the session.
	 */
	public void stopSpinning() {
		circlePaint.setAlpha(255);
		barPaint.setAlpha(255);
		isSpinning = false;
		endtime = System.currentTimeMillis();
		postInvalidate();
		resetDuration();
	}

	/**
	 * cachedProgress is saved before resetCount zeroes progress, and stopRecord restores it.
	 * timespend is zeroed after resetDuration, which would otherwise store the old span.
	 */
	public void startSpinning() {
		duration = 0l;
		resetDuration();
		cachedProgress = getProgress();
		resetCount();
		isSpinning = true;
		timespend = 0l;
		postInvalidate();
	}

	public void incrementProgress() {
		incrementProgress(1,0);
	}

	/**
	 * shiftValue widens the halo on each side. Progress wraps only once it passes 360: 350 + 20
	 * gives 10, while exactly 360 is kept.
	 */
	public void incrementProgress(float amount, float shiftValue) {
		float displayDimension = INNER_CIRCLES_SIZE;
		innerCircleBounds2 = new RectF(START_X + barWidth * 1.5f - shiftValue, START_Y + barWidth * 1.5f - shiftValue, START_X + displayDimension + barWidth * 1.5f + shiftValue, START_Y + displayDimension + barWidth * 1.5f + shiftValue);
		isSpinning = false;
		progress+=amount;
		if (progress > 360) {
			progress %= 360;
		}
		postInvalidate();
	}

	public void setProgress(int i) {
		isSpinning = false;
		progress = i;
		postInvalidate();
	}

	/**
	 * Splits on newlines for onDraw. A null text throws a NullPointerException from split.
	 */
	public void setText(String text) {
		this.text = text;
		splitText = this.text.split("\n");
	}

	public void setInfoText(String infotext) {
		this.infotext = infotext;
		splitInfoText = this.infotext.split("\n");
	}

	public void setTimerText(String text) {
		this.mtimerText = text;
	}

	public int getCircleRadius() {
		return circleRadius;
	}

	public void setCircleRadius(int circleRadius) {
		this.circleRadius = circleRadius;
	}

	public float getBarLength() {
		return barLength;
	}

	public void setBarLength(int barLength) {
		this.barLength = barLength;
	}

	public int getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		if (barPaint != null) {
			barPaint.setStrokeWidth(this.barWidth);
		}
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		if (textPaint != null) {
			textPaint.setTextSize(this.textSize);
		}
	}

	@Override
	public int getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	@Override
	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	@Override
	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public int getBarColor() {
		return barColor;
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
		if (barPaint != null) {
			barPaint.setColor(this.barColor);
		}
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
		if (circlePaint != null) {
			circlePaint.setColor(this.circleColor);
		}
	}

	public int getRimColor() {
		return rimColor;
	}

	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
		if (rimPaint != null) {
			rimPaint.setColor(this.rimColor);
		}
	}

	public Shader getRimShader() {
		return rimPaint.getShader();
	}

	public void setRimShader(Shader shader) {
		this.rimPaint.setShader(shader);
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (textPaint != null) {
			textPaint.setColor(this.textColor);
		}
	}

	public float getSpinSpeed() {
		return spinSpeed;
	}

	public void setSpinSpeed(float spinSpeed) {
		this.spinSpeed = spinSpeed;
	}

	public int getRimWidth() {
		return rimWidth;
	}

	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
		if (rimPaint != null) {
			rimPaint.setStrokeWidth(this.rimWidth);
		}
	}

	public int getDelayMillis() {
		return delayMillis;
	}

	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}

	public int getContourColor() {
		return contourColor;
	}

	public void setContourColor(int contourColor) {
		this.contourColor = contourColor;
		if (contourPaint != null) {
			contourPaint.setColor(this.contourColor);
		}
	}

	public float getContourSize() {
		return contourSize;
	}

	public void setContourSize(float contourSize) {
		this.contourSize = contourSize;
		if (contourPaint != null) {
			contourPaint.setStrokeWidth(this.contourSize);
		}
	}

	public int getProgress() {
		return (int) progress;
	}

	public boolean isRecord(){
		return isRecord;
	}

	public void setIsRecord(boolean flag){
		isRecord = flag;
	}

	/**
	 * This view registers itself as the real listener so onTouch can update isRecord before
	 * delegating. Passing null removes touch handling entirely.
	 */
	public void setTouchListener(OnTouchListener l) {
		onTouchListener = l;
		super.setOnTouchListener(l == null ? null : this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// contains tests the square bounding box, so touches in the box's corners, outside the
		// drawn circle, still count as inside.
		isRecord = innerCircleBounds.contains(event.getX(), event.getY());

		// The delegate's return value is ignored, and the event is always consumed.
		if (onTouchListener != null)
			onTouchListener.onTouch(view, event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return true;
	}

	/**
	 * Press-phase flags. FIRST_DOWN is set only when the press began inside the circle, and it
	 * gates recolouring in moveStateDrawing.
	 */
	private boolean UP = false;
	private boolean DOWN = false;
	private boolean FIRST_DOWN = false;

	/**
	 * Spinning starts only if the last touch was inside the circle, so onTouch must have run for
	 * this press before this call.
	 */
	public void startRecord() {
		infotext = context.getResources().getString(R.string.record_infotext_pressed);
		setInfoText(context.getResources().getString(R.string.record_infotext_pressed));
		UP = false;
		DOWN = true;
		if (isRecord) {
			FIRST_DOWN = true;
			startSpinning();
		}
	}

	/**
	 * Puts back the progress saved in startSpinning and resets the label and inner colour to idle.
	 */
	public void stopRecord() {
		infotext = context.getResources().getString(R.string.record_infotext_nopress);
		setInfoText(context.getResources().getString(R.string.record_infotext_nopress));
		DOWN = false;
		UP = true;
		FIRST_DOWN = false;
		if (isSpinning) {
			stopSpinning();
		}
		setProgress(cachedProgress);
		setText(RECORD);
		circlePaint.setColor(circleColor);
		invalidate();
	}

	/**
	 * A redraw is posted only when idle, because the spinning loop already invalidates on every
	 * frame.
	 */
	public void moveStateDrawing() {
		if (FIRST_DOWN) {
			initCircleColor();
		}
		if (!isSpinning) {
			postInvalidate();
		}
	}

	/**
	 * Inside the circle the label becomes Send while recording, or Record/Send when idle depending
	 * on UP. Outside it, the circle turns red and shows Cancel. Recording keeps the pulse alpha,
	 * and idle uses 255.
	 */
	private void initCircleColor() {
		if (isRecord) {
			circlePaint.setColor(circleColor);
			if (isSpinning) {
				circlePaint.setAlpha(alpha);
				setText(SEND);
			} else {
				circlePaint.setAlpha(255);
				if (UP) {
					setText(RECORD);
				} else {
					setText(SEND);
				}
			}
		} else {
			circlePaint.setColor(Color.parseColor("#ff4c4c"));
			if (isSpinning) {
				circlePaint.setAlpha(alpha);
			} else {
				circlePaint.setAlpha(255);
			}
			setText(CANCEL);
		}
	}

	/**
	 * Sets the inner circle's alpha directly. The next pulse frame or initCircleColor call can
	 * overwrite it.
	 */
	public void setButtonAlpha(int value) {
		circlePaint.setAlpha(value);
		invalidate();
	}
}
