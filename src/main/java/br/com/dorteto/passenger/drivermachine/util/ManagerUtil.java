/*
 * Provides static device helpers: network state, the app version name, a stable device id, and
 * horn sound and vibration feedback. For the horn, prepareFXSound builds one shared SoundPool and
 * starts loading the sample, the load listener marks it ready, and playHorn uses the pool only
 * once it is ready, otherwise a one-shot MediaPlayer. Every method but getDeviceId returns early
 * or falls back on a null context, and audio and vibration errors are only logged.
 */
package br.com.dorteto.passenger.drivermachine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import br.com.dorteto.passenger.drivermachine.BuildConfig;
import br.com.dorteto.passenger.drivermachine.R;

import java.util.UUID;

/**
 * Utilitários do aparelho: conexão, versão, identificador, som da buzina e vibração.
 */
public class ManagerUtil {

    private static final String PREFS = "SHARED_PREFS";
    /**
     * The fallback id is kept under this key in the SHARED_PREFS file; renaming either makes
     * installs without an ANDROID_ID get a new id.
     */
    private static final String CHAVE_DEVICE_ID = "ManagerUtil_" + "deviceId";

    /**
     * Built once by prepareFXSound and then kept; set back to null only when preparation throws,
     * so a later call can try again.
     */
    private static SoundPool soundPool;
    private static int somBuzinaId = 0;
    /**
     * Set true only by the load listener when the horn sample loaded with status 0; while false,
     * playHorn uses MediaPlayer.
     */
    private static boolean somBuzinaCarregado = false;

    private ManagerUtil() {
    }

    /**
     * @return true quando há uma rede ativa e conectada
     */
    public static boolean isDeviceOnline(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo is null when there is no default network, which counts as
            // offline.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // sem ACCESS_NETWORK_STATE não dá para saber: deixa tentar
            return true;
        }
    }

    /**
     * @return a versão do app (versionName do pacote, ex. "9.1"), enviada ao servidor como "versao"
     */
    public static String getAppVersion(Context context) {
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null && !Util.ehVazio(info.versionName)) {
                    return info.versionName;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached on a null context, a failed lookup or an empty versionName, giving the
        // build-time version name.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * @return o identificador do aparelho: Settings.Secure.ANDROID_ID; sem ele, um UUID gerado uma vez e guardado
     * nas preferências (o mesmo valor em todas as chamadas)
     */
    public static synchronized String getDeviceId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        // An empty ANDROID_ID and the one hard-coded value both fall through to the stored UUID.
        if (!Util.ehVazio(id) && !"9774d56d682e549c".equals(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(CHAVE_DEVICE_ID, null);
        if (Util.ehVazio(id)) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned; being
            // synchronized, concurrent first calls in this process share one UUID.
            prefs.edit().putString(CHAVE_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * Pré-carrega o som da buzina (R.raw.buzina_long) num SoundPool para tocar sem atraso.
     */
    public static synchronized void prepareFXSound(Context context) {
        // A non-null pool means preparation already ran, so repeat calls do not reload the sample.
        if (context == null || soundPool != null) {
            return;
        }
        try {
            AudioAttributes atributos = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(atributos).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (sampleId == somBuzinaId && status == 0) {
                        somBuzinaCarregado = true;
                    }
                }
            });
            // Loading is asynchronous; the application context keeps the static pool from
            // referencing the caller's Activity.
            somBuzinaId = soundPool.load(context.getApplicationContext(), R.raw.buzina_long, 1);
        } catch (Throwable e) {
            Util.log("ManagerUtil: não foi possível preparar o som: " + e);
            // Clearing all three fields lets a later prepareFXSound retry and makes playHorn use
            // MediaPlayer meanwhile.
            soundPool = null;
            somBuzinaId = 0;
            somBuzinaCarregado = false;
        }
    }

    /**
     * Toca a buzina: pelo SoundPool já carregado (prepareFXSound) ou, se ainda não, por um MediaPlayer
     * liberado ao terminar. Falhas de áudio são só registradas.
     */
    public static void playHorn(Context context) {
        if (context == null) {
            return;
        }
        try {
            synchronized (ManagerUtil.class) {
                if (soundPool != null && somBuzinaCarregado) {
                    // play returns 0 when no stream started, and then the code falls through to
                    // MediaPlayer.
                    if (soundPool.play(somBuzinaId, 1f, 1f, 1, 0, 1f) != 0) {
                        return;
                    }
                }
            }
            // Created outside the lock; create returns null when the player cannot be set up, and
            // then nothing plays.
            MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), R.raw.buzina_long);
            if (player == null) {
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Throwable e) {
            Util.log("ManagerUtil: não foi possível tocar a buzina: " + e);
        }
    }

    /**
     * Vibra "vezes" pulsos de "duracaoMs" milissegundos separados por "intervaloMs".
     */
    public static void vibrate(Context context, long duracaoMs, int vezes, int intervaloMs) {
        if (context == null || vezes <= 0 || duracaoMs <= 0) {
            return;
        }
        // The pattern alternates wait and vibrate times: vezes 3, duracaoMs 200, intervaloMs 100
        // gives {0, 200, 100, 200, 100, 200}, so the first pulse starts at once; a negative
        // interval counts as 0.
        long[] padrao = new long[vezes * 2];
        for (int i = 0; i < vezes; i++) {
            padrao[i * 2] = i == 0 ? 0 : Math.max(0, intervaloMs);
            padrao[i * 2 + 1] = duracaoMs;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the pattern once; older versions take the same array
                // through vibrate(long[], int).
                vibrator.vibrate(VibrationEffect.createWaveform(padrao, -1));
            } else {
                vibrator.vibrate(padrao, -1);
            }
        } catch (Throwable e) {
            Util.log("ManagerUtil: não foi possível vibrar: " + e);
        }
    }
}
