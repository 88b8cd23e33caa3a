/*
 * Holds the app's server endpoint paths, absolute base URLs, key strings and the label and path
 * tables for content categories. Most entries are paths with no host, so callers join them to a
 * base URL; a few, such as ossBaseUrl, advertisementUrl and idiomListUrl, are already complete.
 * Every field of an interface is implicitly public, static and final, so these are shared
 * constants that any class reads directly, as ShareHelper does with iconsBaseUrl, appBaseUrl and
 * sharedCodeKey.
 */
package com.renvevik.android.utils;

public interface ApiEndpoints {
    /**
     * All order paths sit under applicationorder/v2, and the user and saler variants differ only
     * in the last segment.
     */
    String userOrderPath = "applicationorder/v2/userorder";
    String userConfirmOrderPath = "applicationorder/v2/userconfirmorder";
    String userOrderListPath = "applicationorder/v2/userorderlist";
    String salerOrderListPath = "applicationorder/v2/salerorderlist";
    String salerConfirmOrderPath = "applicationorder/v2/salerconfirmorder";

    /**
     * Path text and constant names do not always agree in case or spelling; for example,
     * loadSchoolBookPageItemsPath holds loadschoolBookPageItems. The string is what reaches the
     * server, so copy it exactly when adding or matching a path.
     */
    String pointBookMenuPath = "appBook/v2/pointBookMenu";
    String channelBookListPath = "appBook/v2/channelBookList";
    String loadSchoolCustomBookPageItemsPath = "appBook/v2/loadSchoolCustomBookPageItems";
    String loadSchoolBookPageItemsPath = "appBook/v2/loadschoolBookPageItems";
    String loadOfficalCustomSchoolXBookSinglePageItemsPath = "appBook/v2/loadOfficalCustomSchoolXBookSinglePageItems";
    String schoolCustomBookPageItemsPath = "appBook/v2/schoolCustomBookPageItems";
    String loadCustomSchoolXBookSinglePageItemsPath = "appBook/v2/loadCustomSchoolXBookSinglePageItems";
    String loadSchoolBookStructPath = "appBook/v2/loadSchoolBookStruct";
    String channelCustomBookMenuPath = "appBook/v2/channelCustomBookMenu";
    String loadSchoolBookAppStructPath = "appBook/v2/loadSchoolBookAppStruct";

    String loadVoiceBookStructPath = "appvoicebook/v2/loadVoiceBookStruct";
    String loadVoiceBookPageItemsPath = "appvoicebook/v2/loadVoiceBookPageItems";
    String voiceBookDetailPath = "appvoicebook/v2/voiceBookDetail";

    String textBookDetailPath = "apptextbook/v2/textBookDetail";

    String drawTypeListPath = "appsimpledraw/v2/drawTypelist";
    String drawListPath = "appsimpledraw/v2/drawlist";
    String htmlMenuListPath = "apphtml5/v2/menuList";
    String htmlChapterListPath = "apphtml5/v2/chapterList";
    /**
     * phoneRegisterPath and thirdPartRegisterPath end in phoneRegedit and appthirdPartRegedit, and
     * these exact spellings are what gets requested.
     */
    String phoneRegisterPath = "applicationuser/v2/phoneRegedit";
    String loginPath = "applicationuser/v2/login";
    String thirdPartRegisterPath = "applicationuser/v2/appthirdPartRegedit";
    /**
     * Unlike its neighbours, this is a full base URL with a trailing slash, so a relative path can
     * be appended to it without adding a separator.
     */
    String ossBaseUrl = "http://app-res.books.example/";
    /**
     * Question and answer calls come in two sets: v2 paths and v3 paths whose names carry Student,
     * such as submitAnswerPath and submitStudentAnswerPath. The two sets differ in both the
     * version segment and the final segment.
     */
    String submitAnswerPath = "applicationuser/v2/submitAnswer";
    String submitStudentAnswerPath = "applicationuser/v3/submitStudentAnswer";
    String submitStudentShowCommentPath = "applicationuser/v3/submitStudentShowComment";
    String loadQuestionListPath = "applicationuser/v2/loadQuestionList";
    String loadStudentQuestionListPath = "applicationuser/v3/loadStudentQuestionList";
    String loadMyAnsweredQuestionListPath = "applicationuser/v2/loadMyAnsweredQuestionList";
    String loadStudentMyAnsweredQuestionListPath = "applicationuser/v3/loadStudentMyAnsweredQuestionList";
    String loadMyQuestionListPath = "applicationuser/v2/loadMyQuestionList";
    String loadStudentMyQuestionListPath = "applicationuser/v3/loadStudentMyQuestionList";
    String confirmIdealAnswerPath = "applicationuser/v2/confirmIdealAnswer";
    String confirmStudentIdealAnswerPath = "applicationuser/v3/confirmStudentIdealAnswer";
    String loadArticleListPath = "applicationuser/v2/loadArticleList";
    String loadNewerShowListPath = "applicationuser/v3/loadNewerShowList";
    String loadMostFavShowListPath = "applicationuser/v3/loadMostFavShowList";
    String loadStudentShowConfigPath = "applicationuser/v3/loadStudentShowConfig";

    /**
     * JSESSIONID is the name Java servlet containers give their session cookie, so this names the
     * cookie that carries the server session.
     */
    String sessionIdCookieName = "JSESSIONID";
    /**
     * ShareHelper.buildDownloadUrl reads the preference under this key with an empty-string
     * default. It appends the value as the code query parameter only when it is non-empty.
     */
    String sharedCodeKey = "shared_code";
    String suny100Suffix = "_books";
    String actionDownload = "action_download";
    String actionLogin = "action_login";
    String sampleImageUrl = "https://pic1.zhimg.com/v2-c42915225ecbc47f6af3336ccc9e2a74_xl.jpg";
    String videoMenuPath = "appvoicebook/v2/videoMenu";
    String compositionMenuPath = "appvoicebook/v2/compositionMenu";
    String fileVoiceCompositionMenuPath = "appvoicebook/v2/fileVoiceCompositionMenu";
    String fileListPath = "appvoicebook/v2/fileList";
    String compositionSearchPath = "appvoicebook/v2/compositionSearch";
    String updatePath = "appupdate/v2/update";
    String gameGateWaysPath = "appvoicebook/v2/gameGateWays";
    String getGameDataPath = "appvoicebook/v2/getGameData";
    String xBookOnlinePath = "appBook/v2/xBookOnline";
    String xBookPagePointsPath = "appBook/v2/xBookPagePoints";
    String saveXPointPath = "appBook/v2/saveXPoint";
    String loadXPointPath = "appBook/v2/loadXPoint";
    String updateXPointPath = "appBook/v2/updateXPoint";
    String deleteXPointPath = "appBook/v2/deleteXPoint";
    String fileListMp4SearchPath = "appvoicebook/v2/fileListMp4Search";
    String loadQuestionConfigPath = "applicationuser/v2/loadQuestionConfig";
    String loadQuestionDetailPath = "applicationuser/v2/loadQuestionDetail";
    String loadStudentQuestionDetailPath = "applicationuser/v3/loadStudentQuestionDetail";
    String loadStudentShowDetailPath = "applicationuser/v3/loadStudentShowDetail";
    String loadStudentQuestionAnswersPath = "applicationuser/v3/loadStudentQuestionAnswers";
    String loadStudentShowCommentsPath = "applicationuser/v3/loadStudentShowComments";
    String studentFavPath = "applicationuser/v3/studentFav";
    String submitQuestionPath = "applicationuser/v2/submitQuestion";
    String submitStudentQuestionPath = "applicationuser/v3/submitStudentQuestion";
    String submitStudentShowPath = "applicationuser/v3/submitStudentShow";
    String userDeleteItemsPath = "applicationuser/v3/userDeleteItems";
    /**
     * ShareHelper.iconBaseUrl copies this value and appends the share_icon resource string to form
     * the image link for shared content.
     */
    String iconsBaseUrl = "http://app.books.example/icons/";
    /**
     * siteBaseUrl and siteRootUrl hold identical text, so either one yields the same request URL.
     */
    String siteBaseUrl = "http://www.books.example/";
    /**
     * ShareHelper.buildDownloadUrl appends the upper-cased suny_channel resource and /download to
     * this, giving appBaseUrl + CHANNEL/download.
     */
    String appBaseUrl = "http://app.books.example/app/";
    String siteRootUrl = "http://www.books.example/";
    String appBookPrefix = "appBook/v2/";
    String readBookConfigKey = "readBookConfigure";
    String extraUrlKey = "extra_url";
    String showCloseKey = "show_close";
    /**
     * These three are complete URLs on the site host rather than relative paths, so they must not
     * be joined to a base URL again.
     */
    String advertisementUrl = "http://www.books.example/appupdate/v2/advertisement";
    String idiomListUrl = "http://www.books.example/appvoicebook/v2/getIdiomList";
    String singleChineseListUrl = "http://www.books.example/appvoicebook/v2/getSingleChineseList";
    String loadUserScoreDetailListPath = "applicationuser/v2/loadUserScoreDetailList";
    String addUserShareCodePath = "applicationuser/v2/addUserShareCode";
    String loadUserScorePath = "applicationuser/v2/loadUserScore";
    String tokenAsyncPath = "applicationuser/v2/tokenAsync";
    String userLogoutPath = "applicationuser/v2/userLogout";
    String loadUserRecommendUsersPath = "applicationuser/v2/loadUserRecommendUsers";
    String userUseScorePath = "applicationuser/v2/userUseScore";
    String loadUserInfoPath = "applicationuser/v2/loadUserInfo";
    String modifyUserInfoPath = "applicationuser/v2/modifyUserInfo";
    String modifyUserPhotoPath = "applicationuser/v2/modifyUserPhoto";
    String modifyStudentUserPhotoPath = "applicationuser/v3/modifyStudentUserPhoto";
    String checkFixPath = "applicationuser/v2/checkFix";
    String loadAllProductPath = "applicationproduct/v2/loadAllProduct";
    String loadProductDetailPath = "applicationproduct/v2/loadProductDetail";



    /**
     * categoryLabels has 11 entries and typeLabels has 10, in different orders, so the same index
     * does not select the same item in both.
     */
    String[] categoryLabels = new String[]{"故事大全", "国学", "儿歌", "听作文", "作文范文", "名著阅读", "在线视频", "简笔画", "唐诗宋词", "课外阅读", "课外拓展"};
    String[] typeLabels = new String[]{"互动课本", "有声绘本", "在线视频", "作文范文", "在线音频", "名著阅读", "课外拓展", "简笔画", "课外阅读", "本土资源"};

    /**
     * This array has 12 entries and its last two are identical, while bookDetailPaths has 11, so
     * index 11 exists only here.
     */
    String[] bookListPaths = new String[]{"appBook/v2/readerList",
            "appvoicebook/v2/voicebookList",
            "appvoicebook/v2/fileListMp4",
            "appvoicebook/v2/fileList",
            "appvoicebook/v2/fileListComposition",
            "apptextbook/v2/textbookList",
            "appvoicebook/v2/storybookList",
            "appvoicebook/v2/guoxuebookList",
            "appvoicebook/v2/songbookList",
            "appvoicebook/v2/poembookList",
            "appBook/v2/xbookList",
            "appBook/v2/xbookList"
    };

    /**
     * Entries 0 to 5 match bookListPaths. Entries 6 to 9 swap the story, guoxue, song and poem
     * list paths for detail paths, and index 10 holds xbookDetail where the other array holds
     * xbookList.
     */
    String[] bookDetailPaths = new String[]{"appBook/v2/readerList",
            "appvoicebook/v2/voicebookList",
            "appvoicebook/v2/fileListMp4",
            "appvoicebook/v2/fileList",
            "appvoicebook/v2/fileListComposition",
            "apptextbook/v2/textbookList",
            "appvoicebook/v2/storyBookDetail",
            "appvoicebook/v2/guoxueBookDetail",
            "appvoicebook/v2/songBookDetail",
            "appvoicebook/v2/poemBookDetail",
            "appBook/v2/xbookDetail"};
}
