package com.galvevo.adscross;

public final class R {

    public static final class array {
        public static final int FireBallColorEntries = 2131165184;
        public static final int FireBallColorValues = 2131165185;
        public static final int FireBallCountEntries = 2131165196;
        public static final int FireBallCountValues = 2131165197;
        public static final int FireBallFlameEntries = 2131165190;
        public static final int FireBallFlameValues = 2131165191;
        public static final int FireBallMovementEntries = 2131165186;
        public static final int FireBallMovementValues = 2131165187;
        public static final int FireBallSizeEntries = 2131165194;
        public static final int FireBallSizeValues = 2131165195;
        public static final int StarsColorEntries = 2131165188;
        public static final int StarsColorValues = 2131165189;
        public static final int StarsSpeedEntries = 2131165192;
        public static final int StarsSpeedValues = 2131165193;
    }

    public static final class attr {
        public static final int backgroundColor = 2130771968;
        public static final int keywords = 2130771971;
        public static final int primaryTextColor = 2130771969;
        public static final int refreshInterval = 2130771972;
        public static final int secondaryTextColor = 2130771970;
    }

    public static final class drawable {
        public static final int blocks = 2130837505;
        public static final int bigicon = 2130837504;
        public static final int icon = 2130837506;
        public static final int lines = 2130837507;
        public static final int plunger = 2130837508;
        public static final int sg3d = 2130837509;
        public static final int snow = 2130837510;
        public static final int sr = 2130837511;
        public static final int terra = 2130837512;
    }

    public static final class id {
        public static final int ad = 2131230720;
        public static final int detail = 2131230723;
        public static final int img = 2131230721;
        public static final int title = 2131230722;
    }

    public static final class layout {
        public static final int admob_preference = 2130903040;
        public static final int list = 2130903041;
        public static final int main = 2130903042;
    }

    public static final class raw {
        public static final int fireball = 2131034112;
        public static final int fireball1 = 2131034113;
        public static final int fireball2 = 2131034114;
        public static final int fireball3 = 2131034115;
        public static final int fireball5 = 2131034116;
        public static final int fireballb = 2131034117;
        public static final int fireballc = 2131034118;
        public static final int particle = 2131034119;
        public static final int star = 2131034120;
    }

    public static final class string {
        public static final int FireBall = 2131099669;
        public static final int FireBallColorSummary = 2131099659;
        public static final int FireBallColorTitle = 2131099660;
        public static final int FireBallCountSummary = 2131099661;
        public static final int FireBallCountTitle = 2131099675;
        public static final int FireBallEnableSummary = 2131099662;
        public static final int FireBallEnableTitle = 2131099663;
        public static final int FireBallFlameSummary = 2131099664;
        public static final int FireBallFlameTitle = 2131099665;
        public static final int FireBallSizeSummary = 2131099676;
        public static final int FireBallSizeTitle = 2131099677;
        public static final int FireBallSpeedTitle = 2131099668;
        public static final int FireballMovementSummary = 2131099674;
        public static final int Stars = 2131099670;
        public static final int StarsColorSummary = 2131099671;
        public static final int StarsColorTittle = 2131099672;
        public static final int StarsFollwLRTittle = 2131099658;
        public static final int StarsSpeedSummary = 2131099666;
        public static final int StarsSpeedTitle = 2131099667;
        public static final int WPSSum = 2131099673;
        public static final int app_name = 2131099649;
        public static final int crash_dialog_comment_prompt = 2131099656;
        public static final int crash_dialog_ok_toast = 2131099657;
        public static final int crash_dialog_text = 2131099655;
        public static final int crash_dialog_title = 2131099654;
        public static final int crash_notif_text = 2131099653;
        public static final int crash_notif_ticker_text = 2131099651;
        public static final int crash_notif_title = 2131099652;
        public static final int crash_toast_text = 2131099650;
        public static final int hello = 2131099648;
    }

    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = {R.attr.backgroundColor, R.attr.primaryTextColor, R.attr.secondaryTextColor, R.attr.keywords, R.attr.refreshInterval};
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    }

    public static final class xml {
        public static final int fire = 2130968576;
        public static final int wpsettingsfree = 2130968577;
        public static final int wpsettingsfull = 2130968578;
    }
}
