/*
 * Runs each test against both S3FileService and MinioFileService, talking to an S3Proxy server
 * started in-process on a free local port and backed by jclouds' in-memory "transient" blob store.
 * service(kind) hands every call a new bucket name, so tests never see each other's objects.
 * upload counts the streams it hands out and the streams closed, so tests can assert that the
 * services close every upload stream. The assertions fix the object-storage contract: leading
 * slashes and backslashes map to the same key, folders are "/"-terminated keys, a missing copy
 * source returns false, and a move from a missing source throws IOException.
 */
package kr.go.dorbenia.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kr.go.dorbenia.fileservice.Exception.BucketNotExistsException;
import kr.go.dorbenia.fileservice.Exception.FileNameRequiredException;
import kr.go.dorbenia.fileservice.Exception.FilePathRequiredException;
import kr.go.dorbenia.fileservice.Exception.RootPathRequiredException;

import org.apache.commons.io.IOUtils;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

/**
 * S3FileService and MinioFileService against S3Proxy, the stand-in S3 server, started here on 127.0.0.1.
 */
class ObjectStorageFileServiceTest {
    /**
     * The same identity and credential are given to the proxy's authentication and to every
     * client, so signed requests verify.
     */
    private static final String IDENTITY = "local-identity";
    private static final String CREDENTIAL = "local-credential";
    /**
     * Static, so bucket names stay unique across all test instances in the run: bucket-1, bucket-2
     * and so on.
     */
    private static final AtomicInteger BUCKETS = new AtomicInteger();
    private static S3Proxy s3Proxy;
    private static String endPoint;

    @BeforeAll
    static void startS3Proxy() throws Exception {
        // Port 0 lets the operating system choose a free port; the real port is read back after
        // startup.
        s3Proxy = S3Proxy.builder()
                .blobStore(ContextBuilder.newBuilder("transient").credentials(IDENTITY, CREDENTIAL)
                        .build(BlobStoreContext.class).getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL)
                .build();
        s3Proxy.start();
        // start() can return before the server accepts requests, so the state is polled every 10
        // ms; this loop has no timeout.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        endPoint = "http://127.0.0.1:" + s3Proxy.getPort();
    }

    @AfterAll
    static void stopS3Proxy() throws Exception {
        s3Proxy.stop();
    }

    private static FileService service(String kind, String bucketName) {
        // "s3" selects S3FileService with region us-east-1; any other kind selects
        // MinioFileService.
        return "s3".equals(kind)
                ? new S3FileService("us-east-1", endPoint, IDENTITY, CREDENTIAL, bucketName)
                : new MinioFileService(endPoint, IDENTITY, CREDENTIAL, bucketName);
    }

    private static FileService service(String kind) {
        // The bucket is never created by the test; writes on a fresh name are expected to work,
        // while deletes on a bucket that was never written are expected to throw
        // BucketNotExistsException.
        return service(kind, "bucket-" + BUCKETS.incrementAndGet());
    }

    /**
     * Per instance, and JUnit uses a new instance for each invocation, so the count starts at 0 in
     * every test.
     */
    private final AtomicInteger openStreams = new AtomicInteger();

    /** An upload that counts its streams left open, as a disk-backed upload would hold file handles. */
    private MultipartFile upload(String name, String content) {
        // Each getInputStream call returns a new stream that increments the count and decrements
        // it on close, so a final count of 0 means every opened stream was closed.
        return new MockMultipartFile(name, name, "text/plain", content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public InputStream getInputStream() {
                openStreams.incrementAndGet();
                return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public void close() {
                        openStreams.decrementAndGet();
                    }
                };
            }
        };
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void createFolderMakesAFolderThatExistsWithTrailingSlash(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.createFolder("/docs");
        // "/docs" is expected to become the folder key "docs/", so exists sees it only when asked
        // with the trailing slash.
        assertTrue(fileService.exists("/docs/"));
        assertFalse(fileService.exists("/other/"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void deleteFolderRemovesItsFilesAndSubFolders(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.createFolder("/docs");
        fileService.createFolder("/docs/sub");
        fileService.saveAsFile("/docs/a.txt", stream("a"));
        fileService.saveAsFile("/docs/sub/b.txt", stream("b"));
        // "docsother" shares the letters "docs" but not "docs/", so the last assertion checks that
        // the folder delete matches on the "/"-terminated prefix.
        fileService.saveAsFile("/docsother/c.txt", stream("c"));
        fileService.deleteFolder("/docs");
        assertFalse(fileService.exists("/docs/a.txt"));
        assertFalse(fileService.exists("/docs/sub/b.txt"));
        assertFalse(fileService.exists("/docs/"));
        assertFalse(fileService.exists("/docs/sub/"));
        assertTrue(fileService.exists("/docsother/c.txt"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void saveFileKeepsTheUploadNameAndGetBytesReadsIt(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.saveFile("/docs", upload("hello.txt", "hello"));
        assertEquals("hello", text(fileService.getBytes("/docs", "hello.txt")));
        // Backslashes and a leading separator must resolve to the same key as "docs/hello.txt".
        assertTrue(fileService.exists("\\docs\\hello.txt"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void saveFileWithNoFolderSavesAtTheBucketRoot(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.saveFile(upload("root.txt", "root"));
        // With no folder the key is the bare name, read back without a leading slash.
        assertEquals("root", text(fileService.getBytes("root.txt")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void saveAsFileStoresAnUploadAFileAndAStreamUnderTheGivenName(String kind, @TempDir Path dir) throws Exception {
        FileService fileService = service(kind);
        // Files.write returns the written path, which is turned into a File for the File
        // overloads.
        File file = Files.write(dir.resolve("source.txt"), "file".getBytes(StandardCharsets.UTF_8)).toFile();
        fileService.saveAsFile("/docs", "u1.txt", upload("x.txt", "upload"));
        fileService.saveAsFile("/docs/u2.txt", upload("x.txt", "upload"));
        fileService.saveAsFile("/docs", "f1.txt", file);
        fileService.saveAsFile("/docs/f2.txt", file);
        fileService.saveAsFile("/docs", "s1.txt", stream("stream"));
        fileService.saveAsFile("/docs/s2.txt", stream("stream"));
        assertEquals("upload", text(fileService.getBytes("/docs/u1.txt")));
        assertEquals("upload", text(fileService.getBytes("/docs/u2.txt")));
        assertEquals("file", text(fileService.getBytes("/docs/f1.txt")));
        assertEquals("file", text(fileService.getBytes("/docs/f2.txt")));
        assertEquals("stream", text(fileService.getBytes("/docs/s1.txt")));
        assertEquals("stream", text(fileService.getBytes("/docs/s2.txt")));
        // Reading the upload and File sources must leave no upload stream open.
        assertEquals(0, openStreams.get());
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void saveFilesStoresEachNonEmptyUploadUnderAUniqueName(String kind) throws Exception {
        FileService fileService = service(kind);
        Map<String, MultipartFile> files = new LinkedHashMap<>();
        files.put("a", upload("a.txt", "first"));
        files.put("b", upload("b.pdf", "second"));
        // Placed last, so index 1 still refers to b.pdf after the zero-byte entry is dropped.
        files.put("empty", upload("empty.txt", ""));
        ArrayList<SavedFileInfo> saved = fileService.saveFiles("/docs", files);
        assertEquals(2, saved.size());
        // Unlike the local service, the folder comes back as the normalised key "docs/", the same
        // value PathParser.parseFolderPath gives for "/docs".
        assertEquals("docs/", saved.get(1).getFolderPath());
        assertEquals("b.pdf", saved.get(1).getSourceFileName());
        assertEquals("pdf", saved.get(1).getFileType());
        assertEquals(6L, saved.get(1).getFileSize());
        assertTrue(saved.get(1).getSavedFileName().endsWith("_b.pdf"));
        assertEquals(0, openStreams.get());
        // The folder-and-name form and the concatenated single path must reach the same object.
        assertEquals("first", text(fileService.getBytes(saved.get(0).getFolderPath(), saved.get(0).getSavedFileName())));
        assertEquals("second", text(fileService.getBytes(saved.get(1).getFolderPath() + saved.get(1).getSavedFileName())));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void deleteFileRemovesTheFile(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.saveAsFile("/docs/a.txt", stream("a"));
        assertTrue(fileService.deleteFile("/docs", "a.txt"));
        assertFalse(fileService.exists("/docs", "a.txt"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void getInputStreamReadsTheFile(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.saveAsFile("/docs/a.txt", stream("content"));
        try (InputStream in = fileService.getInputStream("/docs", "a.txt")) {
            assertArrayEquals("content".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(in));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void copyFileCopiesAndReportsAMissingSource(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.saveAsFile("/docs/a.txt", stream("a"));
        assertTrue(fileService.copyFile("/docs/a.txt", "/copies/a.txt"));
        assertEquals("a", text(fileService.getBytes("/copies/a.txt")));
        assertTrue(fileService.exists("/docs/a.txt"));
        // A missing source returns false here rather than throwing as the local service does.
        assertFalse(fileService.copyFile("/docs/missing.txt", "/copies/missing.txt"));
        // A new service points at a bucket that was never written, so the copy is expected to
        // return false.
        assertFalse(service(kind).copyFile("/docs/a.txt", "/copies/a.txt"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void moveFileMovesTheFile(String kind) throws Exception {
        FileService fileService = service(kind);
        fileService.saveAsFile("/docs/a.txt", stream("a"));
        fileService.moveFile("/docs/a.txt", "/moved/b.txt");
        assertFalse(fileService.exists("/docs/a.txt"));
        assertEquals("a", text(fileService.getBytes("/moved/b.txt")));
        // A missing source must raise IOException rather than return a flag.
        assertThrows(IOException.class, () -> fileService.moveFile("/docs/missing.txt", "/moved/c.txt"));
    }

    @Test
    void servicesFromGetInstanceWorkAfterInit() throws Exception {
        // init returns the configured instance, and the test uses that return value; fixed bucket
        // names are fine because these names occur in no other test.
        FileService s3 = S3FileService.getInstance().init("us-east-1", endPoint, IDENTITY, CREDENTIAL, "shared-s3");
        FileService minio = MinioFileService.getInstance().init(endPoint, IDENTITY, CREDENTIAL, "shared-minio");
        for (FileService fileService : new FileService[]{s3, minio}) {
            fileService.saveAsFile("/docs", "a.txt", upload("a.txt", "shared"));
            assertEquals("shared", text(fileService.getBytes("/docs/a.txt")));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "minio"})
    void blankArgumentsAndMissingBucketsAreRejected(String kind) throws Exception {
        FileService fileService = service(kind);
        assertThrows(FilePathRequiredException.class, () -> fileService.createFolder(" "));
        assertThrows(FileNameRequiredException.class, () -> fileService.exists("/docs", " "));
        // An empty bucket name is rejected with RootPathRequiredException before any request is
        // sent.
        assertThrows(RootPathRequiredException.class, () -> service(kind, "").createFolder("/docs"));
        // The blank-argument checks above fail before any write, so this bucket has never been
        // written.
        assertThrows(BucketNotExistsException.class, () -> fileService.deleteFile("/docs/a.txt"));
        assertThrows(BucketNotExistsException.class, () -> fileService.deleteFolder("/docs"));
    }
}
