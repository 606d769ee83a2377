/*
 * Draws square ARGB bitmaps for the player: a vinyl disc whose centre label shows a cover or an
 * accent gradient, a cover clipped to a circle with a coloured ring, and a 2×2 grid of covers.
 * Each method builds and returns a new bitmap, and the methods share only the colour constants. A
 * ring value of 0 selects ACCENT.
 */
package com.lanrono.player;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import java.util.List;

/**
 * Dibujos del reproductor: vinilo, portada redonda y mosaico de 4 portadas.
 */
final class VinylArt {

    private static final int BG = 0xFF0E0E10;       // casi negro
    private static final int ACCENT = 0xFFFF7A1A;
    private static final int ACCENT_2 = 0xFFFF4778;

    private VinylArt() {}

    /** Vinilo: disco con surcos, brillo y etiqueta con la portada en el centro (o un degradado de acento). */
    static Bitmap render(Bitmap cover, int size, int ring) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The disc radius leaves a 2% margin; the label takes 62% of that radius.
        float cx = size / 2f, r = size / 2f * 0.98f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Disco.
        p.setShader(new RadialGradient(cx, cx, r,
            new int[] {0xFF1C1C1F, 0xFF0E0E10, 0xFF19191C},
            new float[] {0f, 0.85f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cx, r, p);
        p.setShader(null);

        // Surcos.
        float labelR = r * 0.62f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, size / 400f));
        int i = 0;
        // Grooves run from 67% to under 96% of the radius in steps of 3%, every third one
        // brighter; at size 400, r is 196 and ten circles are drawn, from 131.32 to 184.24.
        for (float rr = labelR + r * 0.05f; rr < r * 0.96f; rr += r * 0.03f, i++) {
            p.setColor((i % 3 == 0) ? 0x22FFFFFF : 0x14FFFFFF);
            c.drawCircle(cx, cx, rr, p);
        }

        // Brillo de luz.
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        // The sweep places two faint highlights about half a turn apart, near 0.08 and 0.58 of the
        // circle.
        p.setShader(new SweepGradient(cx, cx,
            new int[] {0x00FFFFFF, 0x26FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x1AFFFFFF, 0x00FFFFFF, 0x00FFFFFF},
            new float[] {0f, 0.08f, 0.18f, 0.5f, 0.58f, 0.68f, 1f}));
        c.drawCircle(cx, cx, r, p);
        p.setShader(null);

        // Etiqueta: la portada encuadrada al cuadrado o, sin portada, un toque de color.
        if (cover != null) {
            float side = Math.min(cover.getWidth(), cover.getHeight());
            float scale = labelR * 2 / side;
            Matrix m = new Matrix();
            // Crops the centre square, scales it to the label's diameter and moves it onto the
            // label: an 800×600 cover is shifted 100 pixels left before scaling by labelR×2/600.
            m.setTranslate(-(cover.getWidth() - side) / 2f, -(cover.getHeight() - side) / 2f);
            m.postScale(scale, scale);
            m.postTranslate(cx - labelR, cx - labelR);
            BitmapShader bs = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bs.setLocalMatrix(m);
            p.setShader(bs);
            p.setFilterBitmap(true);
        } else {
            p.setShader(new LinearGradient(cx - labelR, cx - labelR, cx + labelR, cx + labelR,
                ACCENT, ACCENT_2, Shader.TileMode.CLAMP));
        }
        c.drawCircle(cx, cx, labelR, p);
        p.setShader(null);

        // Borde y agujero.
        p.setStyle(Paint.Style.STROKE);
        // The ring stroke and the hole radius both have a 3-pixel floor, so small renders keep
        // them visible.
        p.setStrokeWidth(Math.max(3f, size / 64f));
        p.setColor(ring != 0 ? ring : ACCENT);
        c.drawCircle(cx, cx, labelR, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(BG);
        c.drawCircle(cx, cx, Math.max(3f, r * 0.045f), p);
        return bmp;
    }

    /** Portada recortada en círculo, con un anillo de acento (o del color dado). */
    static Bitmap round(Bitmap cover, int ring) {
        // cover must be non-null; the shader is not shifted, so a non-square cover shows its
        // top-left size×size region.
        int size = Math.min(cover.getWidth(), cover.getHeight());
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = size / 2f, stroke = Math.max(2f, size / 90f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setFilterBitmap(true);
        p.setShader(new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cx, cx, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setColor(ring != 0 ? ring : ACCENT);
        // The ring is inset by half the stroke so it stays inside the bitmap: size 900 gives a
        // stroke of 10 and a radius of 445.
        c.drawCircle(cx, cx, cx - stroke / 2f, p);
        return bmp;
    }

    /** Cuatro portadas en cuadrícula 2×2 con huecos del color de fondo; si hay menos, se repiten. */
    static Bitmap mosaic(List<Bitmap> tiles, int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(BG);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int n = tiles.size(), half = size / 2, gap = Math.max(1, size / 160);
        for (int i = 0; i < 4; i++) {
            // Two covers go on the diagonals (0, 1, 1, 0). Other counts cycle with i % n, so three
            // covers give 0, 1, 2, 0, and only the first four are used. An empty list throws
            // ArithmeticException.
            Bitmap t = tiles.get(n == 2 ? (i == 0 || i == 3 ? 0 : 1) : i % n);
            // Cell i sits in column i % 2 and row i / 2.
            int x = (i % 2) * half, y = (i / 2) * half;
            // Encuadre centrado al cuadrado de la celda.
            int side = Math.min(t.getWidth(), t.getHeight());
            Rect src = new Rect((t.getWidth() - side) / 2, (t.getHeight() - side) / 2,
                (t.getWidth() + side) / 2, (t.getHeight() + side) / 2);
            // Each cell gives up gap pixels on its inner edges only, leaving a line of 2×gap
            // between cells with outer edges flush: at size 320 the first cell spans 0..158 and
            // the last 162..320.
            Rect dst = new Rect(x + (i % 2) * gap, y + (i / 2) * gap,
                x + half - (1 - i % 2) * gap, y + half - (1 - i / 2) * gap);
            c.drawBitmap(t, src, dst, p);
        }
        return bmp;
    }
}
