/*
 * Renders the in-class screen for one teaching session. It shows either a top bar with the course
 * catalog or a single full-screen viewer for a video, PDF, PPT or image. Four nullable state
 * holders decide which is shown: the catalog's open callbacks set one of them, and each viewer's
 * exit callback clears it. A screen name derived from the same states is logged each time the
 * visible screen changes. When enabled, a watermark built from session fields is laid over
 * whatever is showing.
 */
package ai.garletro.tv.ui

import ai.garletro.tv.auth.model.SessionSummary
import ai.garletro.tv.data.course.PptPlaybackSource
import ai.garletro.tv.data.course.PptSlideImageLoader
import ai.garletro.tv.logging.TvLogging
import ai.garletro.tv.ui.course.CourseViewModel
import ai.garletro.tv.ui.theme.TextSize
import ai.garletro.tv.ui.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import java.io.File

/**
 * 会话首页：
 * - 顶部栏：老师信息 + 校区 / 设备 ID + Teacher Switch + End Class
 * - 下方：课程目录
 * - 视频播放 / PDF 阅读 / PPT 播放 / 图片查看 为全屏模态
 * - 开启水印时叠加班级水印（机构名 · 老师 · 设备 ID）
 */
@Composable
fun SessionHomeScreen(
    session: SessionSummary,
    courseViewModel: CourseViewModel,
    pptSlideImageLoader: PptSlideImageLoader,
    storageGranted: Boolean,
    showWatermark: Boolean,
    watermarkLogoUrl: String?,
    onTeacherSwitch: () -> Unit,
    onEndClass: () -> Unit,
    /** 交给课程内容区的回调，默认空实现。 */
    onRequestStoragePermission: () -> Unit = {}
) {
    // Attached to the Teacher Switch button below, so the remote's D-pad focus starts there
    // instead of on the catalog.
    val switchFocus = remember { FocusRequester() }

    // 全屏模态播放状态：视频 (URL, 标题) / PDF 本地文件 / PPT 源 / 图片 (URL, 标题)
    var playingVideo by remember { mutableStateOf<Pair<String, String>?>(null) }
    // These are held with remember, so they survive recomposition. They are not saved across
    // activity recreation, so a configuration change reopens the catalog.
    var openingPdf by remember { mutableStateOf<File?>(null) }
    var openingPpt by remember { mutableStateOf<PptPlaybackSource?>(null) }
    var viewingImage by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The check order matches the when block below, so the logged name always matches the visible
    // screen. If both openingPdf and viewingImage were set, the PDF reader shows and "pdf_reader"
    // is logged.
    val screenName = when {
        playingVideo != null -> "video_player"
        openingPdf != null -> "pdf_reader"
        openingPpt != null -> "ppt_viewer"
        viewingImage != null -> "image_viewer"
        else -> "course_catalog"
    }

    // Keyed on screenName, so the log fires only when the name changes, not on every
    // recomposition. Going from catalog to video and back logs three events: course_catalog,
    // video_player, course_catalog.
    LaunchedEffect(screenName) {
        TvLogging.logger.log(1, "lifecycle", "lifecycle.screen_shown", attrs = mapOf("screen" to screenName))
    }
    // The Unit key makes this run once, when this screen first enters composition. It does not run
    // again when a viewer exits and the catalog returns.
    LaunchedEffect(Unit) { switchFocus.requestFocus() }

    Box(Modifier.fillMaxSize()) {
        // Only the first non-null state gets a viewer. Other states that are still set stay hidden
        // until the ones above them are cleared.
        when {
            // —— 全屏模态播放器 ——
            playingVideo != null -> VideoPlayerScreen(
                uri = playingVideo!!.first,
                title = playingVideo!!.second,
                onExit = { playingVideo = null }
            )
            openingPdf != null -> PdfReaderScreen(
                file = openingPdf!!,
                onExit = { openingPdf = null }
            )
            // Unlike the other viewers, the PPT player also receives the session and teacher IDs
            // along with the shared slide loader.
            openingPpt != null -> PptPlaybackScreen(
                source = openingPpt!!,
                slideImageLoader = pptSlideImageLoader,
                teachingSessionId = session.sessionId,
                teacherId = session.teacherId,
                onExit = { openingPpt = null }
            )
            // Images take the URL and title from the Pair set by onOpenImage, in the same way as
            // video.
            viewingImage != null -> ImageViewerScreen(
                url = viewingImage!!.first,
                title = viewingImage!!.second,
                onExit = { viewingImage = null }
            )

            // —— 会话主界面：顶部栏 + 课程目录 ——
            else -> {
                // The background is filled here and not on the outer Box, so the full-screen
                // viewers draw their own backgrounds.
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(Tokens.bgDeep)
                ) {
                    // 顶部栏：老师、校区与设备信息 + Teacher Switch + End Class
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Tokens.bgSurface)
                            .padding(horizontal = Tokens.screenPaddingH, vertical = Tokens.cardGap),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight makes this column take all the width the button row does not
                        // use, which keeps the buttons at the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Teacher ${session.teacherName}",
                                color = Tokens.textPrimary,
                                fontSize = TextSize.title
                            )
                            // The campus and device IDs are interpolated raw from the session, and
                            // the version text is a literal in this string.
                            Text(
                                "Campus #${session.campusId}  ·  Classroom TV #${session.deviceId}  ·  v1.5.5",
                                color = Tokens.textSecondary,
                                fontSize = TextSize.caption,
                                modifier = Modifier.padding(top = Tokens.cardGap)
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Tokens.cardGap),
                            verticalAlignment = Alignment.Top
                        ) {
                            // This button is the target of the initial focus request above.
                            Button(
                                onClick = onTeacherSwitch,
                                modifier = Modifier.focusRequester(switchFocus)
                            ) { Text("Teacher Switch") }
                            // End Class calls the caller's callback and clears no modal state of
                            // its own.
                            Button(onClick = onEndClass) { Text("End Class") }
                        }
                    }

                    // 下方：课程目录（复用 AuthenticatedContent）
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // Each open callback sets only its own modal state. On the next
                        // recomposition the matching full-screen branch replaces this whole
                        // column. Each player's onExit clears that state, which brings the catalog
                        // back.
                        AuthenticatedContent(
                            courseViewModel = courseViewModel,
                            storageGranted = storageGranted,
                            onRequestStorage = onRequestStoragePermission,
                            onPlayVideo = { url, name -> playingVideo = url to name },
                            onOpenPdf = { file -> openingPdf = file },
                            onOpenPpt = { source -> openingPpt = source },
                            onOpenImage = { url, name -> viewingImage = url to name }
                        )
                    }
                }
            }
        }

        // —— 班级水印（最后绘制，叠在所有内容之上） ——
        if (showWatermark) {
            // Drawn after the when block inside the same Box, so it sits above both the modals and
            // the catalog. The watermark text is built from session fields, and the logo URL is
            // passed in alongside it.
            ClassWatermark(
                label = classWatermarkLabel(
                    franchiseeName = session.franchiseeName,
                    teacherName = session.teacherName,
                    deviceId = session.deviceId
                ),
                logoUrl = watermarkLogoUrl
            )
        }
    }
}
