/*
 * Application entry that extends App: it creates the game's views by name, works out screen layout
 * values and stores the nickname setting. onStart sets the size globals, loads settings, marks a
 * saved game for resume and starts an ad prefetch. onViewChange then reroutes navigation: entering
 * the main view, or exiting from most views, first shows the ad view and parks the real target in
 * viewGoto, which the next view change delivers. Settings changes reach onSetGlobalValue, which
 * saves them through saveGameSettings in the same one-string format that loadGameSettings reads.
 */
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.core.LunastreamsAd;
import com.norbetor.pharo.core.LunastreamsAppLeadsAd;
import com.norbetor.pharo.core.TextInputView;

import diamond.GridView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends App {


    static int result = 1;

    /**
     * Copied into the buynow.url global in onStart; it stays empty unless assigned before then.
     */
    public static String BUYNOW_URL = "";
    @Override
    protected void onViewChange(int view, int prevView) {

        // Highscore views get their GridView globals prepared before App switches to them.
        if (view == App.getGlobalValueInt("view.update-highscore")) {
            GridView.initGlobalsForHighscoreUpdate();
            App.setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));
        }
        if (view == App.getGlobalValueInt("view.submit-highscore")) {
            GridView.initGlobalsForHighscoreSubmit();
            App.setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));
        }		

        // The view actually shown; the branches below may replace the requested view with the
        // ask-buy view, the ad view or a parked target.
        int viewNow = view;

        if (isFirstLaunch() && getGlobalValue("adson", "").length() == 0) {
            // Only a switch away from the game view triggers the ask-buy redirect; setting adson
            // here keeps this branch from firing again.
            if (prevView == App.getGlobalValueInt("view.game")) {
                // show askbuy view
                setGlobalValue("adsoff", "");
                setGlobalValue("adson", "true");

                setGlobalValue("dyn.view-askbuy", App.getGlobalValue("view.askbuy"));
                viewNow = App.getGlobalValueInt("view.askbuy");
            }
        } else if (getGlobalValue("adson", "").length() > 0) {
            // A target parked by an earlier call is pending, so this change is sent to it and the
            // pending slot is cleared.
            if (viewGoto != SYSTEMVIEW_NONE) {
                viewNow = viewGoto;
                viewGoto = SYSTEMVIEW_NONE;

                // check for ad activation..
                if(!LunastreamsAd.activationOK()) {
                    // When the ad activation check fails, the exit system view is activated as
                    // well.
                    App.activateView(SYSTEMVIEW_EXIT);
                }
            }
            else {


                viewGoto = SYSTEMVIEW_NONE;

                if (view == App.getGlobalValueInt("view.main")) {
                    viewGoto = view;
                    App.setGlobalValue("dyn.view-after-ad", App.getGlobalValue("view.main"));
                }

                // Exit is routed through the ad only when it comes from a view other than splash,
                // promo, ask-buy and buy; -1 is the default used when view.buy is absent.
                if (view == SYSTEMVIEW_EXIT
                        && !(	prevView == App.getGlobalValueInt("view.splash")
                        || prevView == App.getGlobalValueInt("view.promo")
                        || prevView == App.getGlobalValueInt("view.askbuy")
                        || prevView == App.getGlobalValueInt("view.buy", -1)
                )) {
                    viewGoto = SYSTEMVIEW_EXIT;
                    App.setGlobalValue("dyn.view-after-ad", "-1");
                }


                if (viewGoto != SYSTEMVIEW_NONE) {
                    viewNow = App.getGlobalValueInt("view.ad");

                    LunastreamsAd.prefetchFull();

                    // give the ad prefetch some time unless it already completed
                    if(LunastreamsAd.getPrefetchStatus()!=2) {
                        try {
                            // Blocks the calling thread for 2.5 seconds; an interrupted sleep is
                            // ignored and the view change goes ahead.
                            Thread.sleep(2500);
                        }
                        catch (Exception ex) {
                        }
                    }
                }

            }


        }

        super.onViewChange(viewNow, prevView);

    }


    /**
     * Target view held between two onViewChange calls while the ad view is shown; SYSTEMVIEW_NONE
     * means nothing is pending.
     */
    int viewGoto = SYSTEMVIEW_NONE;

    @Override
    public IView onCreateView(String name) {

        IView iret;

        // Maps view type names to new instances; app.result and app.game both get a new GridView.
        if (name.compareTo("app.menu-item") == 0) {
            iret = new GroupMenuItem();
        } else if (name.compareTo("app.menu-bg") == 0) {
            iret = new SimpleMenuBg();
        } else if (name.compareTo("pharo.ex.textinput") == 0) {
            iret = new TextInputView();
        } else if (name.compareTo("app.result") == 0) {
          iret = new GridView();
        } else if (name.compareTo("app.game") == 0) {
          iret = new GridView();
        } else if (name.compareTo("app.facebook") == 0) {
            iret = new FacebookMenu();
        } else if (name.compareTo("pharo.ad") == 0) {
            iret = new LunastreamsAd();
        }   else if (name.compareTo("pharo.htmlad") == 0) {
            iret = new LunastreamsAppLeadsAd();
        } else {
            iret = super.onCreateView(name);
        }

        // Names that are not listed here and for which App returns null fall through to GridView
        // as a last resort.
        if (iret == null) {
          iret = GridView.createCustomView(name);
        }

        return iret;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Layout globals need the display sizes, which App sets before it calls onStart().
        initDesignGlobals();
        loadGameSettings();

        // A stored game_cache record only sets the resume flags; its content is not read here, and
        // a failed load leaves the flags unchanged.
        try {
            byte[] sg = loadData("game_cache");

            if (sg != null) {
                setGlobalValue("game.resume", "true");
                setGlobalValue("game.no-resume", "");
            }
        }
        catch(Exception ex) {
        }


        // Ads are switched on at every start.
        setGlobalValue("adson", "true");


        LunastreamsAd.prefetch();

        // Until the ask-buy redirect fires, the ask-buy target points to the main view.
        setGlobalValue("dyn.view-askbuy", App.getGlobalValue("view.main"));
        setGlobalValue("buynow.url", BUYNOW_URL);
        setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));

    }

    /**
     * Init common global values (based on display size)
     */
    private void initDesignGlobals() {
        int w = DISPLAYWIDTH;
        int h = VIEWHEIGHT;

        int i;
        // Steps of ten percent of the usable size: with w = 240, szw-50 becomes 120 and szw-30
        // becomes 72; integer division rounds down.
        for (i = 10; i <= 100; i += 10) {
            setGlobalValue("szw-" + i, "" + ((w * i) / 100), false);
        }

        for (i = 10; i <= 100; i += 10) {
            setGlobalValue("szh-" + i, "" + ((h * i) / 100), false);
        }

        setGlobalValue("sz-full-h", "" + DISPLAYHEIGHT, false);

        // header
        Image imgMen = App.loadImage("/top_header.png", true);
        setGlobalValue("sz-header-w", "" + imgMen.getWidth(), false);
        setGlobalValue("sz-header-h", "" + imgMen.getHeight(), false);

        // body
        setGlobalValue("sz-body-x", "4", false);
        // The body spans the display width less a margin of 4 on each side, e.g. 240 - 8 = 232.
        setGlobalValue("sz-body-w", "" + (DISPLAYWIDTH - getGlobalValueInt("sz-body-x") * 2), false);
        setGlobalValue("sz-body-y", "" + (imgMen.getHeight() + 1), false);
        // The body starts one below the header and stops one above the bottom of the view.
        setGlobalValue("sz-body-h", "" + (VIEWHEIGHT - getGlobalValueInt("sz-body-y") - 1), false);

        setGlobalValue("sz-menu-y", "" + (imgMen.getHeight() + getScrollIconSize()), false);
        // menu
        imgMen = loadImage("/menu_bg.png", true);
        // Centres the menu background: a 200-wide image on a 240-wide display gives x = 120 - 100
        // = 20.
        setGlobalValue("sz-menu-x", "" + (DISPLAYWIDTH / 2 - imgMen.getWidth() / 2), false);
        setGlobalValue("sz-menu-w", "" + imgMen.getWidth(), false);
        setGlobalValue("sz-menu-h", "" + imgMen.getHeight(), false);
        setGlobalValue("sz-menubottom", "" + (getGlobalValueInt("sz-menu-h") - 2), false);

        setGlobalValue("sz-menufull-h", "" + (VIEWHEIGHT - getGlobalValueInt("sz-menu-y") - getScrollIconSize()), false);


        setGlobalValue("sz-menumain-y", "" + (getScrollIconSize()), false);
        setGlobalValue("sz-menumainfull-h", "" + (VIEWHEIGHT - getGlobalValueInt("sz-menumain-y") - getScrollIconSize()), false);


        setGlobalValue("sz-ad-x", "" + (0), false);
        setGlobalValue("sz-ad-h", "" + (loadImage("/menu_bg.png").getHeight()), false);
        setGlobalValue("sz-ad-w", "" + (DISPLAYWIDTH), false);
        // The ad strip sits at the bottom of the view, with its height taken from the menu
        // background; with a view height of 320 and a 60-high image, y = 260.
        setGlobalValue("sz-ad-y", "" + (getGlobalValueInt("szh-100") - getGlobalValueInt("sz-ad-h")), false);
        setGlobalValue("sz-hs-h", "" + (getGlobalValueInt("sz-body-h") - getGlobalValueInt("sz-ad-h")), false);
    }


    @Override
    protected void onSetGlobalValue(String name, String value) {
        // Vibration, sound and nickname changes are stored and saved at once; every name, these
        // included, is then passed on to App's handler.
        if (name.compareTo("sys.vibration") == 0) {
            setGlobalValue(name, value, false);
            saveGameSettings();

            if (value.compareTo("on") == 0) {
                setGlobalValue("vibration.item-select", "1", false);
                // Switching vibration on gives an immediate test vibration.
                vibrate(1000);
            } else {
                setGlobalValue("vibration.item-select", "2", false);
            }
        } else if (name.compareTo("sys.sound") == 0) {
            setGlobalValue(name, value, false);
            saveGameSettings();

            if (value.compareTo("on") == 0) {
                setGlobalValue("sound.item-select", "1", false);
            } else {
                setGlobalValue("sound.item-select", "2", false);
            }

        } else if (name.compareTo("hs.nickname") == 0) {
            setGlobalValue(name, value, false);
            saveGameSettings();
        }

        super.onSetGlobalValue(name, value);
    }

    private void loadGameSettings() {
        // The settings record holds only the nickname, written by saveGameSettings with writeUTF,
        // so the two methods must keep the same format.
        byte[] data = loadData(APPID + "_sett");

        if (data == null) {
            setGlobalValue("hs.nickname", "", false);
            // A missing record is created at once with an empty nickname.
            saveGameSettings();
        } else {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bin);

            try {
                // A corrupt or short record is ignored, which leaves hs.nickname unchanged.
                setGlobalValue("hs.nickname", stream.readUTF(), false);
            } catch (Exception e) {
            }
        }
    }

    private void saveGameSettings() {
        // System settings are saved first, then the nickname record; write errors are swallowed.
        saveSystemSettings();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        try {
            dout.writeUTF(getGlobalValue("hs.nickname", ""));

            saveData(APPID + "_sett", bout.toByteArray());
        } catch (Exception e) {
        }

    }

    protected void onPaintSK(Graphics g) {
        super.onPaintSK(g);
    }


}
