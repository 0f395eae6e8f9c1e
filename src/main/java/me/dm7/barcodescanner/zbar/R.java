package me.dm7.barcodescanner.zbar;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int shouldScaleToFill = 0x7f0300e4;
	}
	public static final class color {
		private color() {
		}

		public static final int viewfinder_border = 0x7f05006a;
		public static final int viewfinder_laser = 0x7f05006b;
		public static final int viewfinder_mask = 0x7f05006c;
	}
	public static final class integer {
		private integer() {
		}

		public static final int viewfinder_border_length = 0x7f090006;
		public static final int viewfinder_border_width = 0x7f090007;
	}
	public static final class styleable {
		private styleable() {
		}

		public static final int[] BarcodeScannerView = { 0x7f0300e4 };

		public static final int BarcodeScannerView_shouldScaleToFill = 0;
	}
}
