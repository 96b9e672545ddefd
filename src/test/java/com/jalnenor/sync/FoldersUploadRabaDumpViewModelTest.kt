package com.jalnenor.sync

import android.net.Uri
import androidx.core.content.FileProvider
import com.jalnenor.sync.data.repository.FolderRepository_Factory
import com.jalnenor.sync.di.AppModule
import com.jalnenor.sync.ui.folders.FolderViewModel
import com.jalnenor.sync.ui.folders.FolderViewModel_Factory
import com.jalnenor.sync.ui.rabadump.RabaDumpFilter
import com.jalnenor.sync.ui.rabadump.RabaDumpViewModel_Factory
import com.jalnenor.sync.ui.upload.UploadViewModel
import com.jalnenor.sync.ui.upload.UploadViewModel_Factory
import java.io.File
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoldersUploadRabaDumpViewModelTest {
    /**
     * JUnit makes a new instance of this class for every test, so each test gets its own graph and
     * its own folder repository.
     */
    private val g = TestGraph()
    private val folderRepository = FolderRepository_Factory.newInstance(g.api, AppModule.provideFolderDao(g.db))

    @Before fun setUp() { g.login() }

    @After fun tearDown() = g.close()

    /**
     * Waits until loading has finished on folder id and then checks the breadcrumb names, the
     * subfolders and the media list. The subfolders are those whose parentId equals id, so at the
     * root (null) they are the top-level folders. The media are checked as ids in descending
     * order.
     */
    private fun FolderViewModel.awaitFolder(id: Int?, trail: List<String>) {
        awaitUntil("folder $id") { state.value.let { !it.isLoading && it.currentFolderId == id } }
        assertEquals(trail, state.value.breadcrumbs.map { it.name })
        // At the root no folder_id is sent, so the server lists every item.
        assertEquals(g.server.folders.filter { it.parentId == id }.map { it.name }, state.value.folders.map { it.name })
        // Because id is null at the root, this filter keeps every item, so the expected root list
        // is all item ids, largest first.
        assertEquals(g.server.items.values.filter { id == null || it.folderId == id }.map { it.id }.sortedDescending(), state.value.media.map { it.id })
    }

    @Test
    fun breadcrumbTrailFollowsOpenTapAndUp() {
        val vm = FolderViewModel_Factory.newInstance(folderRepository, g.repository)
        vm.awaitFolder(null, listOf("Root"))
        vm.navigateToFolder(vm.state.value.folders.first { it.name == "Animals" })
        // Animals has id 1 and holds a single subfolder, Cats, with id 3, so single() in the next
        // step picks Cats.
        vm.awaitFolder(1, listOf("Root", "Animals"))
        vm.navigateToFolder(vm.state.value.folders.single())
        vm.awaitFolder(3, listOf("Root", "Animals", "Cats"))
        // navigateUp reports true while there is a parent to go back to, and false at the root, as
        // the last line of this test checks.
        assertEquals(true, vm.navigateUp())
        vm.awaitFolder(1, listOf("Root", "Animals"))
        vm.navigateToFolder(vm.state.value.folders.single())
        vm.awaitFolder(3, listOf("Root", "Animals", "Cats"))
        // Tapping the first breadcrumb, Root, goes up two levels in one step.
        vm.navigateToBreadcrumb(vm.state.value.breadcrumbs.first())
        vm.awaitFolder(null, listOf("Root"))
        assertFalse(vm.navigateUp())
    }

    @Test
    fun aFailedOrLateLoadDoesNotStayOnTheNextFolder() {
        val vm = FolderViewModel_Factory.newInstance(folderRepository, g.repository)
        vm.awaitFolder(null, listOf("Root"))
        val animals = vm.state.value.folders.first { it.name == "Animals" }
        // The next load of Animals (id 1) is made to fail. The error must then be cleared once the
        // root has been opened again.
        g.network.failOnce("folder_id=1")
        vm.navigateToFolder(animals)
        awaitUntil("failed load") { vm.state.value.error != null }
        vm.navigateUp()
        vm.awaitFolder(null, listOf("Root"))
        assertNull(vm.state.value.error)

        // Animals answers after the root has been opened again.
        val release = g.network.hold("_id=1")
        // The Animals load is held, and navigateUp runs before it can answer. After release,
        // runLooperFor gives the late answer time to arrive, and the second awaitFolder shows that
        // the root listing still stands.
        vm.navigateToFolder(animals)
        vm.navigateUp()
        vm.awaitFolder(null, listOf("Root"))
        release()
        runLooperFor(300)
        vm.awaitFolder(null, listOf("Root"))
    }

    private fun sharedUri(name: String, bytes: ByteArray): Uri {
        // The bytes are written to a file under cacheDir/shared and handed out as a FileProvider
        // content URI, the same kind of URI a share from another app delivers.
        val file = File(g.app.cacheDir, "shared").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(g.app, "com.jalnenor.sync.fileprovider", file)
    }

    private fun uploadViewModel() = UploadViewModel_Factory.newInstance(g.repository, folderRepository, g.app)

    private fun UploadViewModel.upload() {
        startUpload()
        // startUpload returns before the work is done, so completion is read from the
        // uploadComplete state flag.
        awaitUntil("upload") { state.value.uploadComplete }
    }

    @Test
    fun uploadOfTwoFilesWithOneFailing() {
        val vm = uploadViewModel()
        vm.addFiles(listOf(sharedUri("notes.txt", "hi".toByteArray()), sharedUri("red.png", MediaServerStub.png(4, 4, 0xFF0000))))
        vm.upload()
        val s = vm.state.value
        assertEquals(listOf("notes.txt: Unsupported file type: text/plain", "red.png: OK"), s.uploadResults)
        // progress counts both the failed file and the uploaded file.
        assertEquals(2, s.progress)
        // When at least one file was uploaded, firstSuccess stays null and uploadedFirstId holds
        // the id of the first file that succeeded, here red.png.
        assertNull(s.firstSuccess)
        assertEquals("red.png", g.server.items.getValue(s.uploadedFirstId!!).name)

        // Nothing uploaded: the first failure is surfaced and no id is handed on.
        vm.removeFile(1)
        vm.upload()
        assertEquals("notes.txt: Unsupported file type: text/plain", vm.state.value.firstSuccess)
        assertNull(vm.state.value.uploadedFirstId)
    }

    @Test
    fun uploadToFolderLandsInThatFolder() {
        val vm = uploadViewModel()
        awaitUntil("folders") { vm.state.value.folders.map { it.name } == listOf("Animals", "Memes") }
        vm.setTargetFolder(2)
        vm.addFiles(listOf(sharedUri("blue.png", MediaServerStub.png(4, 4, 0x0000FF))))
        vm.upload()
        assertEquals(2, g.server.items.getValue(vm.state.value.uploadedFirstId!!).folderId)
    }

    @Test
    fun rabaDumpFilterReloadsAndLoadMoreContinuesAtOffset() {
        repeat(70) { g.server.dump += MediaServerStub.DumpItem("https://dump.example/post/${200 + it}/extra_$it.png", "image", 200 + it) }
        val vm = RabaDumpViewModel_Factory.newInstance(g.api, g.baseUrlHolder)
        // The first page holds 60 items, so 75 in total leaves 15 for loadMore and hasMore is
        // true.
        awaitUntil("first page") { vm.state.value.items.size == 60 }
        assertEquals(75, vm.state.value.total)
        assertEquals(true, vm.state.value.hasMore)

        // The next page of all and the video list answer after the GIF list.
        val releaseMore = g.network.hold("offset=60")
        vm.loadMore()
        val releaseVideo = g.network.hold("filter=video")
        vm.setFilter(RabaDumpFilter.VIDEO)
        vm.setFilter(RabaDumpFilter.GIF)
        // The GIF list answers while the offset=60 page and the video list are still held. Both
        // answers arrive afterwards and must be dropped, so the state has to stay at exactly two
        // GIFs with hasMore false.
        awaitUntil("gifs") { vm.state.value.total == 2 && !vm.state.value.isLoading }
        releaseMore()
        releaseVideo()
        awaitUntil("next page") { !vm.state.value.isLoadingMore }
        // runLooperFor gives any late answer time to be applied before the list is checked.
        runLooperFor(300)
        assertEquals(listOf("gif", "gif"), vm.state.value.items.map { it.type })
        assertFalse(vm.state.value.hasMore)

        vm.setFilter(RabaDumpFilter.IMAGE)
        awaitUntil("images") { vm.state.value.total == 72 && !vm.state.value.isLoading }
        vm.loadMore()
        awaitUntil("more") { vm.state.value.items.size > 60 && !vm.state.value.isLoadingMore }
        assertEquals(g.server.dump.filter { it.type == "image" }.map { it.url }, vm.state.value.items.map { it.url })
        assertFalse(vm.state.value.hasMore)
    }

    @Test
    fun saveThenSaveAgainSaysAlreadySaved() {
        val vm = RabaDumpViewModel_Factory.newInstance(g.api, g.baseUrlHolder)
        awaitUntil("dump") { vm.state.value.items.size == 5 }
        val item = vm.state.value.items.first()
        vm.selectItem(item)
        vm.saveToJalneNor(item)
        awaitUntil("save") { vm.state.value.saveMessage != null }
        assertEquals("Saved: media_0.gif", vm.state.value.saveMessage)
        assertEquals(1, g.server.items.values.count { it.name == "media_0.gif" })
        vm.saveToJalneNor(item)
        awaitUntil("save again") { vm.state.value.saveMessage == "Already saved" }
        assertEquals(1, g.server.items.values.count { it.name == "media_0.gif" })
    }
}
