package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int borderAlpha = 0x7f030039;
        public static final int borderColor = 0x7f03003a;
        public static final int borderLength = 0x7f03003b;
        public static final int borderWidth = 0x7f03003c;
        public static final int cornerRadius = 0x7f030069;
        public static final int finderOffset = 0x7f03007e;
        public static final int laserColor = 0x7f03009b;
        public static final int laserEnabled = 0x7f03009c;
        public static final int maskColor = 0x7f0300e5;
        public static final int roundedCorner = 0x7f030101;
        public static final int shouldScaleToFill = 0x7f030108;
        public static final int squaredFinder = 0x7f030112;
    }
    public static final class color {
        private color() {}

        public static final int viewfinder_border = 0x7f050059;
        public static final int viewfinder_laser = 0x7f05005a;
        public static final int viewfinder_mask = 0x7f05005b;
    }
    public static final class integer {
        private integer() {}

        public static final int viewfinder_border_length = 0x7f090005;
        public static final int viewfinder_border_width = 0x7f090006;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] BarcodeScannerView = {
            0x7f030039, 0x7f03003a, 0x7f03003b, 0x7f03003c,
            0x7f030069, 0x7f03007e, 0x7f03009b, 0x7f03009c,
            0x7f0300e5, 0x7f030101, 0x7f030108, 0x7f030112
        };
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
    }
}
