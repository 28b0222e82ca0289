/*
 * Runs one bubble-wrap round. It fills the full-screen layout with ToggleButton bubbles sized to
 * fit the display, plays a pop sound on each tap and disables the tapped bubble. One randomly
 * chosen bubble plays a randomly picked special sound. When the count of disabled bubbles reaches
 * the number built, a random HTML animation is shown over the grid, a background sound loops, and
 * state becomes "fin". After that, touching the animation, resuming or pressing back stops the
 * loop, shows the interstitial if it has loaded, and closes the screen.
 */
package com.lanvadex.bubblepop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class JuegoNormalActivity extends AppCompatActivity {
    /**
     * Starting bubble diameter and gap in dp. The layout code in onCreate adjusts the copies below
     * and never these.
     */
    private int baseSize = 56;
    private int baseOffset = 2;

    /**
     * Working bubble size and gap. They are in dp during the fit calculation and are converted to
     * pixels before the buttons are placed.
     */
    private int size = baseSize;
    private int offset = baseOffset;

    private int numBurbujasAncho;
    private int burbujasFila;

    /**
     * Leftover width in dp after the whole bubbles. It is spent on a wider gap, bigger bubbles, or
     * a left margin.
     */
    private int restoAncho;
    private int offsetLeft = 0;
    private int restoAlto;
    private int offsetTop = 0;

    private int randomTipoBurbuja;
    /**
     * First holds the total bubble count, then is reused as a running 1-based index while the
     * buttons are built. After onCreate it again equals the total, which the tap listener compares
     * against.
     */
    private int contador = 0;

    /**
     * Counts bubbles popped so far. Each button is disabled on its first tap, so no bubble is
     * counted twice.
     */
    private int contadorApagados = 0;

    /**
     * Set to "fin" once every bubble is popped. onStop and onResume use it to decide whether to
     * stop the loop and close.
     */
    private String state = "inicio";

    private int posX;
    private int posY;
    private int numBurbujasAlto;

    private MediaPlayer mp;
    private MediaPlayer mpEspecial;
    /**
     * The 1-based position of the bubble that plays the special sound, in the same order the
     * buttons are built.
     */
    private int indexSonidoEspecial;
    private static InterstitialAd mInterstitialAd;

    AudioManager audioManager;
    /**
     * The volume is the current music-stream volume divided by its maximum, read once here. For
     * example, 6 of 15 gives 0.4 for both channels.
     */
    float actVolume, maxVolume, volume;
    public SoundPool soundPool;
    public int soundID;
    private int streamID;
    /**
     * Set by the load listener. If the background sound hasn't finished loading when the last
     * bubble pops, no loop is started.
     */
    boolean loaded = false;

    private WebView webView_anim;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Asks AdMob for content rated at most PG. The interstitial starts loading before the game
        // begins, so it has time to be ready by the end.
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "PG");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(adRequest);

        super.onCreate(savedInstanceState);
        // Modo pantalla completa (ocultando la barra de estado)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_juego_normal);
        // Two players are built once: the normal pop and one special sound chosen at random for
        // this round.
        mp = MediaPlayer.create(getApplication(), R.raw.bubblepop);
        mpEspecial = getSonidoEspecial();

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actVolume / maxVolume;
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The pool holds up to 10 streams on the music stream. It is used only for the
        // end-of-round background loop.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                loaded = true;
            }
        });
        soundID = soundPool.load(this, R.raw.fondosound, 1);

        // Shared by every bubble. The one tagged "Especial" plays the special sound, and all
        // others play the normal pop.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() == "Especial"){
                    mpEspecial.start();
                } else {
                    mp.start();
                }
                v.setEnabled(false);
                contadorApagados++;
                // The round ends when the pop count equals contador, which by then holds the total
                // number of bubbles.
                if (contadorApagados == contador)
                {
                    // The value is 1 to 25 and selects one of the anim_N.html files in assets.
                    Integer randomAnim = (int) (Math.random() * 25) + 1;
                    String anim = "file:///android_asset/anim_"+randomAnim.toString()+".html";
                    webView_anim.loadUrl(anim);

                    webView_anim.setBackgroundColor(getResources().getColor(R.color.fondoPlasticoSemi));
                    webView_anim.bringToFront();
                    webView_anim.setVisibility(View.VISIBLE);

                    state = "fin";
                    if (loaded) {
                        // A loop count of -1 repeats the sound until the pool is stopped. The
                        // stream ID is kept so that every exit path can stop it.
                        streamID = soundPool.play(soundID, volume, volume, 1,-1,1f);
                    }

                }
            }
        };

        webView_anim = findViewById(R.id.web_view_anim);
        // The end-screen touch fires on the first touch event, then stops the loop, shows the ad
        // if ready and finishes. It returns true to consume the event.
        webView_anim.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                soundPool.stop(streamID);
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                finish();
                return true;
            }
        });



        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float density = getResources().getDisplayMetrics().density;
        // The screen size is converted to dp, so the fit arithmetic works the same on any density.
        float heightDp = metrics.heightPixels / density;
        float widthDp = metrics.widthPixels / density;

        // The count of whole 58 dp cells (56 size plus 2 gap) that fit. For a 360 dp width: 6
        // bubbles, leftover 12.
        numBurbujasAncho = (int)widthDp / (baseSize + baseOffset);
        restoAncho = (int)widthDp % (baseSize + baseOffset);

        if (restoAncho >= 1) {
            // With a small leftover, the space is shared among the existing bubbles. For a 375 dp
            // width: 6 bubbles, leftover 27. That is 4 or more per bubble, so the gap becomes 4
            // and the leftover 15. One size step then gives 57, leaving 8, and offsetLeft becomes
            // 4.
            if(restoAncho < 29) {
                if (restoAncho / numBurbujasAncho >= 2) {
                    offset = offset + 2;
                    restoAncho = restoAncho - (numBurbujasAncho * 2);
                }
                // The size grows by at most 4 dp. Each step needs at least 2 dp of leftover per
                // bubble and consumes numBurbujasAncho+1 dp.
                for (int a = 0; a < 4; a++)
                    if (restoAncho / numBurbujasAncho > 1) {
                        size++;
                        restoAncho = restoAncho - numBurbujasAncho - 1;
                    }
            }
            else{
                // With 29 dp or more left over, one extra bubble is added and the size shrinks
                // until the row fits. For a 400 dp width: 7 bubbles, size 55, leftover 1.
                numBurbujasAncho++;
                while ((numBurbujasAncho * (size + offset)) > widthDp){
                    size--;
                }
                restoAncho = (int)widthDp - (numBurbujasAncho * (size + offset));
            }

            if (restoAncho > 0) {
                offsetLeft = restoAncho / 2;
            }
        }
        // Rows are stacked with no vertical gap. For a 640 dp height with size 56: 11 rows, and
        // offsetTop is (640-616)/2 = 12 dp.
        numBurbujasAlto = (int)heightDp / size;
        offsetTop = (int)heightDp - (numBurbujasAlto * size);
        offsetTop = offsetTop / 2;

        offsetTop = (int)(offsetTop * density);

        ConstraintLayout myLayout = findViewById(R.id.layoutNormal);

        // From here on, size, offset and both margins are in pixels, matching setX, setY and the
        // layout parameters.
        size = (int)(size * density);
        offset = (int)(offset * density);
        offsetLeft = (int)(offsetLeft * density);

        // The first pass only counts bubbles. Even rows hold numBurbujasAncho and odd rows hold
        // one more.
        for (int b = 0; b< numBurbujasAlto; b++)
        {
            Boolean filaPar = b % 2 != 1;
            burbujasFila = filaPar ? numBurbujasAncho : numBurbujasAncho + 1;

            for (int a = 0; a < burbujasFila; a++)
            {
                contador++;
            }
        }

        // The expression is cast after adding 1, so the index falls in 1..contador and matches
        // exactly one bubble.
        indexSonidoEspecial = (int)(Math.random() * contador+1);

        // The count is reset so the build loop can recount and give each button its 1-based
        // position.
        contador = 0;

        for (int b = 0; b< numBurbujasAlto; b++)
        {
            Boolean filaPar = b % 2 != 1;
            burbujasFila = filaPar ? numBurbujasAncho : numBurbujasAncho + 1;


            for (int a = 0; a < burbujasFila; a++)
            {
                contador++;

                ToggleButton myButton = new ToggleButton(this);
                randomTipoBurbuja = (int) (Math.random() * 3);


                try {
                    if (randomTipoBurbuja == 0) {
                        myButton.setBackground(getResources().getDrawable(R.drawable.toggleone));
                    } else if (randomTipoBurbuja == 1) {
                        myButton.setBackground(getResources().getDrawable(R.drawable.toggletwo));
                    } else {
                        myButton.setBackground(getResources().getDrawable(R.drawable.togglethree));
                    }


                }
                catch (Exception e) {
                    Log.v("getResources", "Error: R.drawable.toggle_selector: "+e.getMessage());
                    e.printStackTrace();
                }


                myButton.setTextOff("");
                myButton.setTextOn("");
                myButton.setText("");

                myButton.setMinimumWidth(1);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                myButton.setLayoutParams(params);

                // Bubbles sit half a gap inside their cell. Odd rows shift left by half a bubble,
                // so their first bubble starts partly past the left edge and the rows interlock.
                posX =  offsetLeft + (size + offset) * a + (offset/2);
                if (!filaPar)
                {
                    posX-=size/2;
                }
                myButton.setX(posX);
                posY =  offsetTop + size * b;
                myButton.setY(posY);

                myButton.setOnClickListener(listener);
                // contador has already been incremented, so it is this button's 1-based position.
                if (contador == indexSonidoEspecial)
                {
                    myButton.setTag("Especial");
                }
                myLayout.addView(myButton);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loop is stopped when the screen leaves view after the round ended. Before "fin" no
        // loop is playing.
        if(state.equals("fin")){
            soundPool.stop(streamID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to a finished round, for example after the interstitial closes, ends the
        // screen instead of showing the animation again.
        if(state.equals("fin")){
            soundPool.stop(streamID);
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            finish();

        }
    }

    @Override
    public void onBackPressed()
    {
        // The super call finishes the activity. The loop is then stopped and the interstitial
        // shown if ready.
        super.onBackPressed();
        soundPool.stop(streamID);
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.stop(streamID);
        soundPool.release();
        mp.release();
        mpEspecial.release();
    }

    public MediaPlayer getSonidoEspecial(){
        MediaPlayer mpES;
        // Picks 1 to 12 at random, one case per special sound, so the default branch never runs.
        int randomSonido  = (int) (Math.random() * 12) + 1;
        switch (randomSonido) {
            case 1: mpES = MediaPlayer.create(getApplication(), R.raw.son01_cat);
                break;
            case 2: mpES = MediaPlayer.create(getApplication(), R.raw.son02_dog);
                break;
            case 3: mpES = MediaPlayer.create(getApplication(), R.raw.son03_bird);
                break;
            case 4: mpES = MediaPlayer.create(getApplication(), R.raw.son04_grillo);
                break;
            case 5: mpES = MediaPlayer.create(getApplication(), R.raw.son05_laser);
                break;
            case 6: mpES = MediaPlayer.create(getApplication(), R.raw.son06_patito);
                break;
            case 7: mpES = MediaPlayer.create(getApplication(), R.raw.son07_shot);
                break;
            case 8: mpES = MediaPlayer.create(getApplication(), R.raw.son08_sneeze);
                break;
            case 9: mpES = MediaPlayer.create(getApplication(), R.raw.son09_latigo);
                break;
            case 10: mpES = MediaPlayer.create(getApplication(), R.raw.son10_bell);
                break;
            case 11: mpES = MediaPlayer.create(getApplication(), R.raw.son11_mokey);
                break;
            case 12: mpES = MediaPlayer.create(getApplication(), R.raw.son12_crow);
                break;

            default: mpES = MediaPlayer.create(getApplication(), R.raw.bubblepop);
        }
        return mpES;
    }
}
