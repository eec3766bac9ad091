package com.lanvirex.voiceline;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        
        public static final int fineness = 2130903194;
        
        public static final int lineSpeed = 2130903306;
        
        public static final int maxVolume = 2130903324;
        
        public static final int middleLine = 2130903329;
        
        public static final int middleLineHeight = 2130903330;
        
        public static final int rectInitHeight = 2130903392;
        
        public static final int rectSpace = 2130903393;
        
        public static final int rectWidth = 2130903394;
        
        public static final int sensibility = 2130903408;
        
        public static final int voiceLine=2130903492;
    }
    public static final class id {
        private id() {}

        public static final int five=2131230915;
        public static final int four=2131230918;
        public static final int one=2131231006;
        public static final int three=2131231118;
        public static final int two=2131231136;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131624027;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] voiceView = {attr.fineness, attr.lineSpeed, attr.maxVolume, attr.middleLine, attr.middleLineHeight, attr.rectInitHeight, attr.rectSpace, attr.rectWidth, attr.sensibility, 2130903489, attr.voiceLine};
        
        public static final int voiceView_fineness = 0;
        
        public static final int voiceView_lineSpeed = 1;
        
        public static final int voiceView_maxVolume = 2;
        
        public static final int voiceView_middleLine = 3;
        
        public static final int voiceView_middleLineHeight = 4;
        
        public static final int voiceView_rectInitHeight = 5;
        
        public static final int voiceView_rectSpace = 6;
        
        public static final int voiceView_rectWidth = 7;
        
        public static final int voiceView_sensibility = 8;
        
        public static final int voiceView_viewMode = 9;
        
        public static final int voiceView_voiceLine=10;
    }
}
