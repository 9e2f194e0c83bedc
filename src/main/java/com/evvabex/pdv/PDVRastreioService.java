package com.evvabex.pdv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PDVRastreioService — Foreground Service NATIVO para rastreamento de entrega.
 *
 * Usa o FusedLocationProviderClient, mantém sua própria notificação de
 * foreground service e envia as posições por HTTP nativo para a API.
 *
 * Os dados necessários (JWT, URL da API, carga) são lidos do SharedPreferences
 * ("pdv_rastreio_nativo").
 *
 * Fluxo de cada atualização de GPS:
 *   1. FusedLocationProviderClient entrega a nova Location.
 *   2. Se já passou o intervalo mínimo desde o último envio, primeiro drena a fila offline
 *      e depois envia a posição atual.
 *   3. Se o envio falhar, a posição é enfileirada offline para envio posterior.
 */
public class PDVRastreioService extends Service {

    private static final String TAG = "PDVRastreioService";
    private static final String CANAL_ID = "pdv_expediente_v2";
    /**
     * The same id is used for every startForeground call.
     */
    private static final int NOTIFICACAO_ID = 28353;

    // Chaves do SharedPreferences lidas por este serviço
    public static final String PREFS_NAME = "pdv_rastreio_nativo";
    public static final String PREF_TOKEN = "jwt_token";       // Token JWT do entregador
    public static final String PREF_API_URL = "api_url";       // URL base da API
    public static final String PREF_CARGA_ID = "carga_id";     // Carga em andamento (pode ser vazio)
    public static final String PREF_ATIVO = "rastreio_ativo";
    /**
     * Only the httpExecutor thread reads and writes this queue, so each read-modify-write runs one
     * at a time.
     */
    public static final String PREF_FILA_OFFLINE = "fila_offline"; // JSON array de posições não enviadas

    // Intervalo mínimo entre envios HTTP para o servidor
    private static final long INTERVALO_ENVIO_MS = 15_000L;

    /**
     * This one throttle is shared by the GPS callback and the ticker. Whichever sends first pushes
     * the other back by INTERVALO_ENVIO_MS.
     */
    private long ultimoEnvioHttp = 0;
    /**
     * Stays null until the first fix, and the ticker sends nothing before then.
     */
    private Location ultimaLocalizacao = null;

    // Executores de thread separados para rede e para o ticker
    private ExecutorService httpExecutor;
    private ScheduledExecutorService tickerExecutor;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * This is a started-only service, and binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Single-threaded on purpose: draining and enqueuing never overlap, and posts go out in
        // submission order.
        httpExecutor = Executors.newSingleThreadExecutor();
        tickerExecutor = Executors.newSingleThreadScheduledExecutor();

        // Cria o canal de notificação no Android 8+
        criarCanalNotificacao();

        // Inicia em foreground (notificação obrigatória desde o Android 8)
        iniciarForeground();

        // Liga o GPS nativo via FusedLocationProviderClient
        iniciarGpsNativo();

        // Ticker de segurança: a cada 5s reenvia a última posição se o intervalo já passou
        iniciarTicker();

        // The channel must exist before startForeground on Android 8+. startForeground must also
        // run soon after the service is started in the foreground, which is why it comes before
        // the GPS setup.
        Log.i(TAG, "PDVRastreioService criado com sucesso.");
    }

    /**
     * With START_STICKY the service can be recreated with a null Intent. Nothing here reads the
     * Intent, because all setup is done in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: o sistema recria o serviço se ele for morto
        return START_STICKY;
    }

    // -------------------------------------------------------------------------
    // Notificação de Foreground Service
    // -------------------------------------------------------------------------

    private void iniciarForeground() {
        // Ao tocar na notificação, abre o app (FLAG_ACTIVITY_SINGLE_TOP reutiliza
        // a Activity se ela já estiver no topo)
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12+. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent across restarts.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL_ID)
                .setContentTitle("PDV")
                .setContentText("Em expediente")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // From Android 10 the location type is passed and must match the type declared for this
        // service in the manifest. Location access in the background depends on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICACAO_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICACAO_ID, notification);
        }
    }

    private void criarCanalNotificacao() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app can't change a channel's importance after creation. A different setting here
            // only takes effect with a new CANAL_ID.
            NotificationChannel canal = new NotificationChannel(
                    CANAL_ID,
                    "Expediente",
                    NotificationManager.IMPORTANCE_MIN // IMPORTANCE_MIN = sem som, sem popup
            );
            canal.setDescription("Turno de trabalho ativo");
            canal.setShowBadge(false);
            canal.enableLights(false);
            canal.enableVibration(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(canal);
        }
    }

    // -------------------------------------------------------------------------
    // GPS nativo via FusedLocationProviderClient
    // -------------------------------------------------------------------------

    private void iniciarGpsNativo() {
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            LocationRequest.Builder builder = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, 10_000); // 10s preferencial
            // Fixes arrive every 5–10 s but sends are throttled to 15 s, so most fixes only
            // refresh ultimaLocalizacao. With fixes at 0, 10, 20, 30 and 40 s, sends happen at 0,
            // 20 and 40 s.
            builder.setMinUpdateIntervalMillis(5_000); // mínimo de 5s entre entregas do sistema
            builder.setMinUpdateDistanceMeters(0);     // sem filtro de distância
            LocationRequest request = builder.build();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A batch can carry several locations, and each one goes through the same
                    // throttle.
                    if (locationResult == null) return;
                    for (Location loc : locationResult.getLocations()) {
                        processarNovaPosicao(loc);
                    }
                }
            };

            // Callbacks run on the main thread, while the ticker runs on tickerExecutor.
            fusedLocationClient.requestLocationUpdates(request, locationCallback,
                    Looper.getMainLooper());

            // Usa a última posição conhecida logo de início, sem esperar a primeira atualização
            fusedLocationClient.getLastLocation().addOnSuccessListener(loc -> {
                // The provider may have no cached fix, so this can be null and is then ignored.
                if (loc != null) processarNovaPosicao(loc);
            });

            Log.i(TAG, "requestLocationUpdates iniciado.");

        } catch (SecurityException se) {
            // Sem permissão de localização: apenas registra o erro
            Log.e(TAG, "Permissao de localizacao nao concedida: " + se.getMessage());
        } catch (Exception e) {
            // After any failure here the service stays in the foreground with no GPS updates.
            // ultimaLocalizacao stays null, so nothing is ever sent.
            Log.e(TAG, "Erro ao iniciar GPS nativo: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Ticker de segurança
    // -------------------------------------------------------------------------
    // A cada 5s, se houver uma última posição conhecida e o intervalo mínimo
    // já tiver passado, ela é reenviada independentemente de novas entregas
    // do sistema de localização.
    // -------------------------------------------------------------------------

    private void iniciarTicker() {
        // Keeps sending the last known fix while the provider is silent. Checks run every 5 s, so
        // a repeat goes out 15 to 20 s after the previous send.
        tickerExecutor.scheduleWithFixedDelay(() -> {
            long agora = System.currentTimeMillis();
            // The timestamp is set before the asynchronous send, so a slow or failed post does not
            // trigger a retry on the next tick. The check and the set run under the same lock as
            // processarNovaPosicao, so the ticker and the GPS callback never both send.
            synchronized (PDVRastreioService.this) {
                if (ultimaLocalizacao != null && (agora - ultimoEnvioHttp) >= INTERVALO_ENVIO_MS) {
                    ultimoEnvioHttp = agora;
                    enviarPosicaoNativa(
                        ultimaLocalizacao.getLatitude(),
                        ultimaLocalizacao.getLongitude(),
                        ultimaLocalizacao.getAccuracy(),
                        null
                    );
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    // -------------------------------------------------------------------------
    // Processamento de uma nova posição de GPS
    // -------------------------------------------------------------------------

    private synchronized void processarNovaPosicao(Location loc) {
        ultimaLocalizacao = loc;
        long agora = System.currentTimeMillis();

        if ((agora - ultimoEnvioHttp) >= INTERVALO_ENVIO_MS) {
            ultimoEnvioHttp = agora;
            enviarPosicaoNativa(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), null);
        }
    }

    // -------------------------------------------------------------------------
    // Envio HTTP nativo com fila offline integrada
    // -------------------------------------------------------------------------

    private void enviarPosicaoNativa(double lat, double lng, float precisao, String timestampISO) {
        // Preferences are read on every send, so a new token, URL or carga takes effect on the
        // next point without restarting the service.
        httpExecutor.execute(() -> {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String token = prefs.getString(PREF_TOKEN, null);
            String apiUrl = prefs.getString(PREF_API_URL, "https://api.pdv.example");
            String cargaId = prefs.getString(PREF_CARGA_ID, null);

            // Without a token the point is dropped, not queued.
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "Token nao configurado, pulando envio HTTP.");
                return;
            }

            // Draining first makes older queued points reach the server before the current one. If
            // draining stops on an error, the current point is likely to fail too and lands after
            // them.
            try {
                // 1. Primeiro drena a fila offline (pontos guardados quando offline)
                drenarFilaOffline(apiUrl, token);

                // 2. Envia a posição atual
                JSONObject payload = new JSONObject();
                payload.put("lat", lat);
                payload.put("lng", lng);
                // Accuracy is sent as whole meters, for example 12.6 becomes 13.
                payload.put("precisao", Math.round(precisao));
                // An empty cargaId is left out of the live payload.
                if (cargaId != null && !cargaId.isEmpty()) {
                    payload.put("cargaId", cargaId);
                }
                if (timestampISO != null) {
                    payload.put("em", timestampISO);
                }

                boolean sucesso = postHttp(apiUrl + "/entregador/posicao", token, payload.toString());

                // A non-null timestamp marks a point recovered from the queue, and such points are
                // never re-queued here.
                if (!sucesso && timestampISO == null) {
                    // Se falhou e é um ponto novo (não recuperado da fila), guarda offline
                    enfileirarOffline(lat, lng, precisao, cargaId);
                }

            } catch (Exception e) {
                Log.w(TAG, "Falha no envio HTTP da posicao: " + e.getMessage());
                if (timestampISO == null) {
                    enfileirarOffline(lat, lng, precisao, cargaId);
                }
            }
        });
    }

    /**
     * Returns true only for 2xx. Any other status, such as 401 or 500, counts as failure, so live
     * points get queued.
     */
    private boolean postHttp(String urlStr, String token, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            // Each post can block the single HTTP thread for up to about 20 s, and later sends
            // wait behind it.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setDoOutput(true);

            byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(input, 0, input.length);
            }

            // Reading the response code is what sends the request and waits for the reply.
            int code = conn.getResponseCode();
            Log.d(TAG, "Envio HTTP status: " + code);
            return code >= 200 && code < 300;

        } catch (Exception e) {
            Log.w(TAG, "Erro conexao HTTP: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // -------------------------------------------------------------------------
    // Fila offline — SharedPreferences como cofre FIFO
    // -------------------------------------------------------------------------

    private void enfileirarOffline(double lat, double lng, float precisao, String cargaId) {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // An absent queue is treated as an empty array.
            String filaStr = prefs.getString(PREF_FILA_OFFLINE, "[]");
            JSONArray arr = new JSONArray(filaStr);

            // The timestamp records when the point was queued, in UTC and millisecond ISO-8601
            // form, not when it was measured.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject ponto = new JSONObject();
            ponto.put("lat", lat);
            ponto.put("lng", lng);
            ponto.put("precisao", Math.round(precisao));
            if (cargaId != null) ponto.put("cargaId", cargaId);
            ponto.put("em", sdf.format(new Date()));

            arr.put(ponto);

            // Limita a 300 pontos, descartando os mais antigos
            while (arr.length() > 300) {
                // Oldest points are dropped first. Since sends are at least 15 s apart, 300 points
                // cover at least 75 minutes without connectivity.
                arr.remove(0);
            }

            prefs.edit().putString(PREF_FILA_OFFLINE, arr.toString()).apply();
            Log.i(TAG, "Ponto enfileirado offline. Total na fila: " + arr.length());

        } catch (Exception e) {
            Log.e(TAG, "Erro ao enfileirar offline: " + e.getMessage());
        }
    }

    /**
     * Posts in FIFO order and stops at the first failure. That item and everything after it are
     * kept in order, so [a, b, c] with b failing leaves [b, c].
     */
    private void drenarFilaOffline(String apiUrl, String token) {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String filaStr = prefs.getString(PREF_FILA_OFFLINE, "[]");
            JSONArray arr = new JSONArray(filaStr);

            if (arr.length() == 0) return;

            JSONArray restantes = new JSONArray();
            boolean erro = false;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                // Once erro is set, no more posts are attempted in this pass.
                if (!erro && postHttp(apiUrl + "/entregador/posicao", token, p.toString())) {
                    // Sucesso: não adiciona este item na lista de restantes
                } else {
                    erro = true;
                    restantes.put(p); // Guarda do primeiro erro em diante
                }
            }

            // The whole queue is overwritten with what remains, including an empty array when
            // everything was sent.
            prefs.edit().putString(PREF_FILA_OFFLINE, restantes.toString()).apply();
            Log.i(TAG, "Fila offline processada. Restantes: " + restantes.length());

        } catch (Exception e) {
            // Falha silenciosa — a fila é tentada de novo no próximo envio
        }
    }

    // -------------------------------------------------------------------------
    // Ciclo de vida
    // -------------------------------------------------------------------------

    // onTaskRemoved: chamado quando o usuário desliza o app da lista de recentes.
    // NÃO chamamos stopSelf() — o serviço continua rodando.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing is stopped here, so location updates and sending keep running after the task is
        // swiped away.
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved detectado — o servico de rastreamento nativo continua ativo.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "PDVRastreioService encerrado.");

        // Removes the callback so the main looper stops getting fixes for a destroyed service.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        // shutdown does not interrupt, so a post already queued or running still finishes.
        if (httpExecutor != null) httpExecutor.shutdown();
        if (tickerExecutor != null) tickerExecutor.shutdown();

        // true also removes the ongoing notification.
        stopForeground(true);
    }
}
