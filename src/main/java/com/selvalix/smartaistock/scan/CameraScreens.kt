/*
 * Hosts two CameraX screens built on shared helpers: one scans barcodes with ML Kit and one
 * photographs receipts. Both screens use the permission gate, then CameraPreview, which clears
 * earlier bindings and hands the provider and PreviewView to a callback that binds the use cases
 * to the current lifecycle owner. In the barcode screen, each analyzed frame goes through
 * processBarcode to onCode. onCode filters repeats, resolves the code asynchronously and moves
 * ScanState between Idle, Hit and Unknown, and that state drives the frame color, chip, hint and
 * bottom sheet. In the photo screen, the bound ImageCapture is kept in state so the shutter can
 * take a picture, turn it upright with toRotatedBitmap and pass it to onCaptured.
 */
package com.selvalix.smartaistock.scan

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.selvalix.smartaistock.ui.common.PrimaryButton
import com.selvalix.smartaistock.ui.common.SecondaryButton
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.aiRaw
import com.selvalix.smartaistock.ui.theme.inRaw
import com.selvalix.smartaistock.ui.theme.r4
import com.selvalix.smartaistock.ui.theme.r8
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textSub
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * 카메라 화면 (바코드 스캔 / 영수증 촬영) — CameraX.
 */
// 반투명 흰색: 대기 중 프레임 테두리와 안내 문구 색.
private val Overlay = Color(0xD9FFFFFF)

/**
 * Shows content only once camera permission is held; otherwise it shows a black panel with a retry
 * button, so no camera code is composed without permission.
 */
@Composable
private fun CameraPermissionGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // The permission is checked once, on first composition, and afterwards changes only through
    // the launcher result.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The dialog result is written straight into granted, so a grant recomposes into content and a
    // denial leaves the fallback panel up.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
    }
    // Runs once when the gate enters composition and asks only if permission is missing; later
    // requests come only from the button.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }
    if (granted) {
        content()
    } else {
        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(
                Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("카메라 권한이 필요합니다.", color = Color.White, style = T.body)
                PrimaryButton("권한 허용", { launcher.launch(Manifest.permission.CAMERA) },
                    Modifier.width(160.dp), 44.dp)
            }
        }
    }
}

/** 카메라 화면 상단 바의 × 닫기 버튼. */
@Composable
internal fun CloseX(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The 44dp box is the touch target, and clipping to r8 makes the click ripple follow the
    // rounded shape.
    Box(
        modifier
            .size(44.dp)
            .clip(r8)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center
    ) {
        Text("×", color = Color.White, style = T.bigNumber.copy(fontWeight = FontWeight.Normal))
    }
}

/** CameraX PreviewView 를 Compose 로 띄운다. onReady 에서 provider + previewView 를 받아 바인딩한다. */
@Composable
internal fun CameraPreview(
    modifier: Modifier,
    onReady: (ProcessCameraProvider, PreviewView) -> Unit
) {
    // This context is captured so the dispose block can reach the same camera provider without
    // touching the view.
    val ctx = LocalContext.current
    // The factory runs once, when the view is created, so the provider is fetched and onReady is
    // called only once per CameraPreview; the listener runs on the main executor after the future
    // completes, so get() returns without waiting.
    AndroidView(
        factory = {
            val pv = PreviewView(it)
            val future = ProcessCameraProvider.getInstance(it)
            future.addListener({
                val provider = future.get()
                // Clears whatever another screen bound earlier, so the bindToLifecycle in onReady
                // starts from an empty set of use cases.
                provider.unbindAll()
                onReady(provider, pv)
            }, ContextCompat.getMainExecutor(it))
            pv
        },
        modifier = modifier
    )
    // 이탈(onDispose) 시 카메라 해제.
    DisposableEffect(Unit) { onDispose { runCatching { ProcessCameraProvider.getInstance(ctx).get().unbindAll() } } }
}

/**
 * 바코드 인식 (ML Kit Barcode).
 *  - resolve: 인식된 코드를 상품 이름으로 해석하거나, 미등록이면 null 을 반환하는 해석자.
 *    - Hit → 이름칩 + "진동 1회" + 900ms 후 자동 재개 (연속 인식).
 *    - Unknown(null) → 하단 시트 [새 품목 등록/다시 스캔].
 * [onRegisterUnknown]은 미등록 바코드 시 [새 품목 등록] 버튼이 신규 등록 화면으로 보내는 콜백.
 */
@Composable
fun BarcodeScannerScreen(
    resolve: suspend (String) -> String?,  // code → item 이름, 미등록이면 null
    onRegisterUnknown: (String) -> Unit,   // 미등록 코드 → 상품 등록(신규)
    onClose: () -> Unit
) {
    // 하드웨어 뒤로가기도 × 와 같이 onClose 로 닫는다.
    BackHandler(onBack = onClose)

    // Everything below is remembered inside the gate, so the executor and scanner are created only
    // after permission is granted.
    CameraPermissionGate {
        val owner = LocalLifecycleOwner.current
        val haptic = LocalHapticFeedback.current
        val scope = rememberCoroutineScope()
        // A single thread means analyzer callbacks run one at a time, off the main thread; it is
        // shut down together with the scanner when this content leaves composition.
        val exec = remember { Executors.newSingleThreadExecutor() }
        val scanner = remember { BarcodeScanning.getClient() }

        // Idle is the only state in which codes are accepted; Hit returns to Idle by itself after
        // 900ms, and Unknown stays until the user picks an action in the sheet.
        var scan by remember { mutableStateOf<ScanState>(ScanState.Idle) }
        // Covers the gap between accepting a code and resolve returning, when scan is still Idle
        // and later frames would otherwise pass the check.
        var busy by remember { mutableStateOf(false) }  // 연속 인식 중복 처리 방지 락
        // 같은 코드 연속 인식 디바운스: 1.5초 이내 재인식은 무시.
        var lastHandled by remember { mutableStateOf<String?>(null) }
        // Epoch milliseconds of the last accepted code; it starts at 0, so the first code always
        // passes the cooldown.
        var lastHandledAt by remember { mutableStateOf(0L) }
        // 인식 트리거가 scan 최신값을 보도록(스테일 클로저 방지).
        val scanRef = rememberUpdatedState(scan)

        // Releasing the executor and ML Kit client here ties their lifetime to this composition,
        // not to the camera binding.
        DisposableEffect(Unit) {
            onDispose {
                exec.shutdown()
                scanner.close()
            }
        }

        // Accepts a code only when no lookup is running and the screen is Idle, then records it
        // for the cooldown before resolving it in a coroutine.
        fun onCode(code: String) {
            if (busy || scanRef.value !is ScanState.Idle) return
            // 쿨다운: 최근에 처리한 코드와 같고 아직 1.5초가 안 지났으면 무시.
            val now = System.currentTimeMillis()
            // Example: code A accepted at t=1000 and seen again at t=2200 gives 1200 < 1500, so it
            // is dropped; at t=2600 it passes. A different code passes at once.
            if (code == lastHandled && now - lastHandledAt < 1500L) return
            // Busy and the cooldown fields are set synchronously, before the coroutine starts, so
            // frames that arrive before resolve returns are rejected.
            busy = true
            lastHandled = code
            lastHandledAt = now
            // The scope is tied to this composition, so a pending lookup is cancelled when the
            // screen leaves.
            scope.launch {
                val name = resolve(code)
                // A null name means the code is not registered; scan becomes Unknown, and the
                // sheet keeps onCode blocked until the user chooses.
                if (name == null) {
                    // 미등록 바코드 → 하단 시트로 선택 (시트가 열려 있는 동안은 트리거가 막힌다 [Idle 아님])
                    scan = ScanState.Unknown(code)
                } else {
                    // The chip and the green frame appear together with one long-press haptic.
                    scan = ScanState.Hit(name)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)  // "진동 1회"
                    delay(900)           // 900ms 안내 유지
                    // Returning to Idle re-enables scanning; the cooldown still blocks the same
                    // code for whatever is left of its 1.5 seconds.
                    scan = ScanState.Idle  // 자동 재개 (연속 인식)
                }
                // Cleared only after scan is set, so between the two writes the non-Idle state or
                // busy always blocks onCode.
                busy = false
            }
        }

        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            // 전체화면 카메라 미리보기
            CameraPreview(Modifier.fillMaxSize()) { provider, pv ->
                val preview = Preview.Builder().build()
                    .also { it.setSurfaceProvider(pv.surfaceProvider) }
                // KEEP_ONLY_LATEST drops frames that arrive while one is being analyzed and keeps
                // only the newest, so a slow ML Kit call does not build a queue.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // The local onCode is passed by reference, so every frame goes through the same
                // busy, state and cooldown checks.
                analysis.setAnalyzer(exec) { proxy -> processBarcode(proxy, scanner, ::onCode) }
                // Preview and analysis share the back camera and stop and start with the owner's
                // lifecycle.
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }

            // ── 오버레이 ──
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                // (1) 상단 바 — 우측 × 닫기
                Row(
                    Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CloseX(onClose = onClose)
                }

                // (2) 중앙 264×168 라운드 프레임 + 가로 스캔선
                Column(
                    Modifier.weight(1f).fillMaxWidth().padding(horizontal = 32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The frame color reflects the state: translucent white while waiting, inRaw
                    // on a hit, aiRaw for an unknown code.
                    val frameColor = when (scan) {
                        is ScanState.Idle -> Overlay
                        is ScanState.Hit -> inRaw
                        is ScanState.Unknown -> aiRaw
                    }
                    Box(
                        Modifier.size(264.dp, 168.dp).border(3.dp, frameColor, r8),
                        contentAlignment = Alignment.Center
                    ) {
                        // The scan line is the frame color at 70% opacity, so it changes color
                        // together with the border.
                        Box(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(2.dp)
                                .background(frameColor.copy(alpha = .7f))
                        )
                        // 프레임 안 결과칩 — Hit=이름, Unknown=코드(mono)
                        when (scan) {
                            is ScanState.Hit -> Text(
                                (scan as ScanState.Hit).name,
                                modifier = Modifier.background(Color(0x80000000), r4)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                color = Color.White, style = T.cardTitle
                            )
                            is ScanState.Unknown -> Text(
                                (scan as ScanState.Unknown).code,
                                modifier = Modifier.background(Color(0x80000000), r4)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                color = Color.White,
                                style = T.monoMd.copy(fontSize = 15.sp)
                            )
                            else -> {}
                        }
                    }
                    // The hint text follows the same three states as the frame color.
                    val hint = when (scan) {
                        is ScanState.Idle -> "바코드를 프레임 안에 맞추세요 · 자동 인식"
                        is ScanState.Hit -> "인식 완료 · 진동 1회 · 라인에 추가했습니다"
                        is ScanState.Unknown -> "등록되지 않은 바코드입니다"
                    }
                    Text(
                        hint,
                        modifier = Modifier.padding(top = 20.dp),
                        color = Overlay, textAlign = TextAlign.Center, style = T.body
                    )
                }

                // ── 미등록 바코드 하단 시트 ──
                Box(
                    Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 40.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    (scan as? ScanState.Unknown)?.let { u ->
                        Column(
                            Modifier.fillMaxWidth().background(Color.White, r8).padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The sheet is composed only while scan is Unknown, so it disappears
                            // as soon as the state leaves Unknown.
                            Text("등록되지 않은 바코드입니다", color = textMain, style = T.bodyStrong)
                            Text(u.code, color = textSub, style = T.monoMd)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Hands the raw code to the caller; scan is left as Unknown, so
                                // scanning stays blocked while the caller navigates.
                                PrimaryButton(
                                    "새 품목 등록",
                                    onClick = { onRegisterUnknown(u.code) },
                                    modifier = Modifier.weight(1f),
                                    height = 48.dp,
                                    style = T.bodyStrong
                                )
                                // Resets to Idle so frames are accepted again; the same code is
                                // still ignored until its 1.5-second cooldown ends.
                                SecondaryButton(
                                    "다시 스캔",
                                    onClick = { scan = ScanState.Idle },
                                    modifier = Modifier.width(100.dp),
                                    height = 48.dp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 한 프레임 분석: ML Kit 으로 첫 rawValue 를 콜백. 마지막에 프레임을 반드시 close 한다. */
@OptIn(ExperimentalGetImage::class)
private fun processBarcode(
    proxy: ImageProxy,
    scanner: BarcodeScanner,
    onCode: (String) -> Unit
) {
    // Without a media image there is nothing to analyze; the proxy is closed at once, because
    // CameraX delivers no further frames until it is closed.
    val media = proxy.image
    if (media == null) { proxy.close(); return }
    // Passing rotationDegrees lets ML Kit read barcodes in the sensor's orientation; only the
    // first barcode with a non-blank rawValue is reported, and the complete listener closes the
    // proxy after success or failure.
    scanner.process(InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees))
        .addOnSuccessListener { list ->
            list.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue?.let(onCode)
        }
        .addOnCompleteListener { proxy.close() }
}

/**
 * 영수증 촬영 (CameraX ImageCapture).
 * 촬영한 사진을 회전 보정한 Bitmap 으로 onCaptured 에 넘긴다.
 */
@Composable
fun PhotoCaptureScreen(
    onCaptured: (Bitmap) -> Unit,
    onClose: () -> Unit
) {
    // 하드웨어 뒤로가기도 × 와 같이 onClose 로 닫는다.
    BackHandler(onBack = onClose)
    // Same gate as the scanner; the capture use case is created only after permission is granted.
    CameraPermissionGate {
        val owner = LocalLifecycleOwner.current
        val ctx = LocalContext.current
        // Stays null until the provider callback binds the camera; until then the shutter does
        // nothing.
        var capture by remember { mutableStateOf<ImageCapture?>(null) }
        // True while a capture is in flight; it disables the shutter so takePicture calls cannot
        // overlap.
        var shooting by remember { mutableStateOf(false) }

        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            CameraPreview(Modifier.fillMaxSize()) { provider, pv ->
                val preview = Preview.Builder().build()
                    .also { it.setSurfaceProvider(pv.surfaceProvider) }
                val cap = ImageCapture.Builder().build()
                // Stored in state so the shutter's click handler can reach the instance bound in
                // onReady.
                capture = cap
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, cap)
            }

            // Top bar with the close button on the right, kept below the status bar.
            Column(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxWidth().height(56.dp).statusBarsPadding().padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Center
                ) {
                    CloseX(onClose = onClose)
                }
            }

            // 중앙 — 가로 스캔선만 (프레임·결과칩 없음).
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Decorative horizontal line across the middle of the preview; it is drawn without
                // a frame or result chip.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(2.dp)
                        .background(Overlay.copy(alpha = .7f))
                )
            }

            // 하단 — 힌트 + 촬영 셔터.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                    .padding(horizontal = 32.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // Shutter area anchored to the bottom above the navigation bar, with the hint
                // placed over the button.
                Text(
                    "영수증 전체가 프레임 안에 들어오게 맞추세요",
                    color = Overlay, textAlign = TextAlign.Center, style = T.body
                )
                // 촬영 셔터 (외곽 흰 링 + 내부 흰 채움). 촬영 중엔 비활성.
                Box(
                    Modifier.size(60.dp)
                        .border(2.dp, Color.White, CircleShape)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable(enabled = !shooting) {
                            // Ignores taps that come before the camera is bound.
                            val cap = capture ?: return@clickable
                            shooting = true
                            // Callbacks run on the main executor, so the state writes and
                            // onCaptured happen on the main thread.
                            cap.takePicture(ContextCompat.getMainExecutor(ctx),
                                object : ImageCapture.OnImageCapturedCallback() {
                                    override fun onCaptureSuccess(image: ImageProxy) {
                                        // The bitmap is built before close because the proxy's
                                        // buffers cannot be used after it is closed.
                                        val bmp = image.toRotatedBitmap()
                                        image.close()
                                        // The shutter is re-enabled before the result is handed
                                        // off, so it works again if the caller stays on this
                                        // screen.
                                        shooting = false
                                        onCaptured(bmp)
                                    }
                                    // A failed capture only re-enables the shutter, and nothing is
                                    // reported to the caller.
                                    override fun onError(exception: ImageCaptureException) { shooting = false }
                                })
                        }
                )
            }
        }
    }
}

/** ImageProxy 를 회전 정보에 맞춰 세운 Bitmap 으로 변환한다. */
internal fun ImageProxy.toRotatedBitmap(): Bitmap {
    // Decodes the proxy into a bitmap in sensor orientation; the rotation is applied separately
    // below.
    val bmp = this.toBitmap()
    val rot = this.imageInfo.rotationDegrees
    // A rotation of 0 returns the decoded bitmap itself, with no extra copy.
    if (rot == 0) return bmp
    val m = Matrix().apply { postRotate(rot.toFloat()) }
    // Rotating by rotationDegrees turns the image upright; for 90, a 4000×3000 bitmap becomes
    // 3000×4000, and filter=true smooths the resampling.
    return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
}
