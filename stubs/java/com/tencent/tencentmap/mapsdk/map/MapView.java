/*
 * Stand-in for the Tencent map view (com.tencent.tencentmap.mapsdk.map.MapView), which no registry
 * serves. No map tiles: a plain view that holds its route overlays and draws each route as a line
 * from its start point (green) to its end point (red), fitted into the view, with the distance
 * when the overlay's info window is shown.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's map view, this view keeps no zoom level or centre of its own. Every repaint
 * refits the bounds of all route endpoints, so adding or removing one overlay rescales the others.
 */
public class MapView extends View {

	private List<RouteOverlay> overlays = new ArrayList<RouteOverlay>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOverlay(RouteOverlay overlay) {
		overlay.mapView = this;
		overlays.add(overlay);
		invalidate();
	}

	public void removeOverlay(RouteOverlay overlay) {
		overlays.remove(overlay);
		overlay.mapView = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xee, 0xee, 0xe6));
		// 所有路线端点的范围，经度按纬度余弦缩放
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (RouteOverlay o : overlays) {
			if (o.start == null) {
				continue;
			}
			for (GeoPoint p : new GeoPoint[] { o.start, o.end }) {
				minX = Math.min(minX, x(p));
				maxX = Math.max(maxX, x(p));
				minY = Math.min(minY, y(p));
				maxY = Math.max(maxY, y(p));
			}
		}
		if (minX > maxX) {
			return;
		}
		float pad = Math.min(getWidth(), getHeight()) * 0.15f;
		double w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
		double dx = maxX - minX, dy = maxY - minY;
		double scale = dx == 0 && dy == 0 ? 0
				: Math.min(dx == 0 ? Double.MAX_VALUE : w / dx, dy == 0 ? Double.MAX_VALUE : h / dy);
		double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		for (RouteOverlay o : overlays) {
			if (o.start == null) {
				continue;
			}
			float sx = (float) (getWidth() / 2 + (x(o.start) - cx) * scale);
			float sy = (float) (getHeight() / 2 - (y(o.start) - cy) * scale);
			float ex = (float) (getWidth() / 2 + (x(o.end) - cx) * scale);
			float ey = (float) (getHeight() / 2 - (y(o.end) - cy) * scale);
			paint.setColor(Color.rgb(0x33, 0x77, 0xee));
			paint.setStrokeWidth(6);
			canvas.drawLine(sx, sy, ex, ey, paint);
			paint.setColor(Color.rgb(0x22, 0xaa, 0x44));
			canvas.drawCircle(sx, sy, 10, paint);
			paint.setColor(Color.rgb(0xdd, 0x33, 0x33));
			canvas.drawCircle(ex, ey, 10, paint);
			if (o.infoWindow) {
				String text = o.distance >= 1000 ? String.format("全程约%.1f公里", o.distance / 1000.0)
						: "全程约" + o.distance + "米";
				paint.setColor(Color.BLACK);
				canvas.drawText(text, ex, ey - 20, paint);
			}
		}
	}

	private static double x(GeoPoint p) {
		return p.getLongitudeE6() * Math.cos(Math.toRadians(p.getLatitudeE6() / 1E6));
	}

	private static double y(GeoPoint p) {
		return p.getLatitudeE6();
	}
}
