package id.weltato.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f05005f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_launcher_legacy = 0x7f070091;
    }

    public static final class id {
        private id() {
        }

        public static int pdfBackButton = 0x7f08015c;
        public static int pdfErrorText = 0x7f08015d;
        public static int pdfLoading = 0x7f08015e;
        public static int pdfNextButton = 0x7f08015f;
        public static int pdfPageIndicator = 0x7f080160;
        public static int pdfPageView = 0x7f080161;
        public static int pdfPrevButton = 0x7f080162;
        public static int pdfPrintButton = 0x7f080163;
        public static int pdfTitle = 0x7f080164;
        public static int progressBar = 0x7f08016b;
        public static int webview = 0x7f0801f5;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int activity_pdf_viewer = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_WeltaTo = 0x7f110274;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}
