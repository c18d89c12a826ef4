/*
 * Places a canvas on the startup shell that shows `GamaBundleLoader`'s loading status text. On
 * each status change it redraws and briefly pumps events, so the text can appear even while the UI
 * thread is busy loading. Installation is skipped for a null or disposed shell, when the
 * `exported_runner` property is set, or if it already ran on this shell. The listener is removed
 * and the colours, font and layout are disposed when the canvas is disposed.
 */
package gama.export;

import gama.api.additions.GamaBundleLoader;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Draws the bundle loading status over the packaged-player startup shell.
 */
public final class StartupSplash {

	private static final String INSTALLED = StartupSplash.class.getName();

	private StartupSplash() {}

	public static void install(final Shell shell) {
		if (shell == null || shell.isDisposed() || Boolean.getBoolean("exported_runner")
				|| Boolean.TRUE.equals(shell.getData(INSTALLED))) return;
		// This shell data key makes a second call on the same shell a no-op.
		shell.setData(INSTALLED, Boolean.TRUE);
		final Display display = shell.getDisplay();
		final Color background = new Color(display, 248, 246, 240);
		final Color text = new Color(display, 57, 66, 61);
		final String preferred = "Helvetica Neue";
		// If the preferred family is not installed as a scalable font, the shell's current font
		// name is used instead.
		final String family = display.getFontList(preferred, true).length == 0
				? shell.getFont().getFontData()[0].getName() : preferred;
		final Font font = new Font(display, family, 14, SWT.NORMAL);
		final Rectangle bounds = shell.getClientArea();
		final Composite host;
		// Outside GTK, the canvas goes on a non-background composite covering the client area; on
		// GTK it is placed directly on the shell.
		if (!"gtk".equals(SWT.getPlatform())) {
			host = new Composite(shell, SWT.NO_BACKGROUND);
			host.setBounds(0, 0, bounds.width, bounds.height);
		} else {
			host = shell;
		}
		// Positions scale from a 900×560 reference layout. For example, a 1800×1120 client area
		// gives scale 2, a 548-pixel text width and a canvas at x=120, y=400.
		final double scaleX = bounds.width / 900.0;
		final double scaleY = bounds.height / 560.0;
		final int textWidth = Math.max(1, (int) Math.round(274 * scaleX));
		final Canvas sign = new Canvas(host, SWT.DOUBLE_BUFFERED);
		sign.setBackground(background);
		sign.setForeground(text);
		sign.setBounds((int) Math.round(60 * scaleX), (int) Math.round(200 * scaleY), textWidth,
				(int) Math.round(160 * scaleY));
		final TextLayout layout = new TextLayout(display);
		layout.setFont(font);
		layout.setWidth(textWidth);
		sign.addPaintListener(paint -> {
			final Rectangle area = sign.getClientArea();
			paint.gc.setBackground(background);
			paint.gc.fillRectangle(area);
			paint.gc.setForeground(text);
			// Centres the text vertically, clamped to the top when it is taller than the canvas.
			layout.draw(paint.gc, 0, Math.max(0, (area.height - layout.getBounds().height) / 2));
		});
		// `moveAbove(null)` puts the composite at the top of the shell's child order.
		if (host != shell) host.moveAbove(null);
		final Runnable pump = new Runnable() {
			// `readAndDispatch` can run a queued update that calls this again, so the flag stops
			// nested pumping.
			private boolean dispatching;

			@Override
			public void run() {
				if (dispatching || sign.isDisposed()) return;
				dispatching = true;
				try {
					// Dispatches at most 100 events within a 20 ms budget and stops early once the
					// queue is empty.
					final long deadline = System.nanoTime() + 20_000_000L;
					for (int count = 0; count < 100 && !sign.isDisposed() && !display.isDisposed()
							&& System.nanoTime() < deadline; count++)
						if (!display.readAndDispatch()) break;
				} finally {
					dispatching = false;
				}
			}
		};
		final Consumer<String> listener = status -> {
			final Runnable update = () -> {
				if (sign.isDisposed()) return;
				layout.setText(status);
				// The canvas grows to fit the text but never shrinks, and is recentred on y =
				// 280·scaleY. At scaleY 1 with height 160, the top becomes 200, matching the
				// initial bounds.
				final int height = Math.max(sign.getSize().y, layout.getBounds().height);
				sign.setBounds((int) Math.round(60 * scaleX), (int) Math.round(280 * scaleY) - height / 2,
						textWidth, height);
				sign.redraw();
				sign.update();
				pump.run();
			};
			// Updates from the UI thread run immediately, while other threads queue them with
			// `asyncExec`; they are dropped once the display is disposed.
			if (Display.getCurrent() == display) update.run();
			else if (!display.isDisposed()) display.asyncExec(update);
		};
		sign.addDisposeListener(disposed -> {
			GamaBundleLoader.LoadingStatus.removeListener(listener);
			layout.dispose();
			font.dispose();
			text.dispose();
			background.dispose();
		});
		GamaBundleLoader.LoadingStatus.addListener(listener);
	}
}
