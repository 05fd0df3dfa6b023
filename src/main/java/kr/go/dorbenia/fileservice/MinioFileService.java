/*
 * Stores, reads, copies and deletes files as objects in one MinIO bucket, where a key ending in
 * "/" stands for a folder. Each public method first checks that a bucket name is set and that its
 * path arguments are not blank. It then turns folder paths with PathParser.parseFolderPath and
 * file paths with PathParser.parseFilePath before calling the MinioClient. The client and bucket
 * name are shared by every call and are set either by the four-argument constructor or by init on
 * the instance from getInstance. Until one of these runs, bucketName is null, so every method that
 * checks it throws RootPathRequiredException before the client is used. Write methods create the
 * bucket when it is missing, while deleteFolder and deleteFile throw BucketNotExistsException
 * instead.
 */
package kr.go.dorbenia.fileservice;

import io.minio.BucketExistsArgs;
import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import kr.go.dorbenia.fileservice.Exception.BucketNotExistsException;
import kr.go.dorbenia.fileservice.Exception.FileNameRequiredException;
import kr.go.dorbenia.fileservice.Exception.FilePathRequiredException;
import kr.go.dorbenia.fileservice.Exception.RootPathRequiredException;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * FileService backed by MinIO; an instance works against exactly one bucket, whose name is held in
 * bucketName.
 */
public class MinioFileService implements FileService {

    /**
     * Stays null when the no-argument constructor is used, until init builds it.
     */
    private MinioClient minioClient = null;
    /**
     * Every object key below is read from or written to this bucket; a blank value makes the
     * methods throw RootPathRequiredException.
     */
    private String bucketName;

    /**
     * Used by LazyHolder; leaves the client and bucket unset, so init must be called before any
     * file operation.
     */
    public MinioFileService() {
    }

    /**
     * Builds a ready client at once, so no init call is needed on instances made this way.
     */
    public MinioFileService(String endPoint, String accessKey, String secretKey, String bucketName) {
        minioClient = MinioClient.builder()
                .endpoint(endPoint)
                .credentials(accessKey, secretKey)
                .build();
        this.bucketName = bucketName;
    }

    /**
     * Returns the same shared instance on every call; callers must chain init on it before use.
     */
    public static MinioFileService getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The nested holder class is loaded, and INSTANCE created, only on the first getInstance call,
     * which gives lazy, once-only creation through class initialization.
     */
    public static class LazyHolder {

        private static final MinioFileService INSTANCE = new MinioFileService();

    }

    /**
     * Returns this so it can be chained after getInstance().
     */
    public MinioFileService init(String endPoint, String accessKey, String secretKey, String bucketName) {
        // The client is built only on the first call; later calls keep the first endpoint and
        // credentials and change only the bucket name below.
        if (minioClient == null) {
            minioClient = MinioClient.builder()
                    .endpoint(endPoint)
                    .credentials(accessKey, secretKey)
                    .build();
        }
        this.bucketName = bucketName;
        return this;
    }

    /**
     * Writes a zero-length object under the folder key, creating the bucket first if needed;
     * nothing is written when the key already exists, so repeated calls are harmless.
     */
    @Override
    public void createFolder(String folderPath) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("bucketName is required !");
        }
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (!this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            this.minioClient.makeBucket(MakeBucketArgs.builder().bucket(this.bucketName).build());
        }

        // Folder keys go through parseFolderPath, which is also how saveAsFile and the other
        // methods build keys, so the marker matches the prefix later used for files in this
        // folder.
        String targetObject = PathParser.parseFolderPath(folderPath);
        if (!exists(targetObject)) {
            // Size 0 is given as known, so the client uploads the empty stream in a single
            // request; the part size of -1 leaves the choice to the client.
            this.minioClient.putObject(
                    PutObjectArgs.builder().bucket(this.bucketName).object(targetObject)
                            .stream(new ByteArrayInputStream(new byte[]{}), 0, -1).build()
            );
        }
    }

    /**
     * Deletes the folder key and everything under its prefix; unlike createFolder it never creates
     * a bucket and throws BucketNotExistsException when the bucket is missing.
     */
    @Override
    public void deleteFolder(String folderPath) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("bucketName is required !");
        }
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            String targetFolder = PathParser.parseFolderPath(folderPath);
            removeFolder(targetFolder);
        } else {
            throw new BucketNotExistsException(this.bucketName + " is not exist!");
        }
    }

    /**
     * Recursive worker for deleteFolder: removes every object listed under targetFolder and
     * descends into nested folder keys.
     */
    private void removeFolder(String targetFolder) throws Exception {

        Iterable<Result<Item>> targets = this.minioClient.listObjects(ListObjectsArgs.builder()
                .bucket(this.bucketName).prefix(targetFolder).build());

        // Entries ending in "/" are treated as sub-folders and emptied recursively before this
        // folder's own key is removed at the end. The listing also holds that key when createFolder
        // wrote it, and it is no sub-folder.
        for (Result<Item> result : targets) {
            // Example: for "docs/" the listing may hold "docs/", "docs/a.txt" and "docs/img/"; the
            // first two are removed here, while "docs/img/" is handed to a recursive call.
            String objectName = result.get().objectName();
            if (StringUtils.endsWith(objectName, "/") && !objectName.equals(targetFolder)) {
                removeFolder(objectName);
            } else {
                this.minioClient.removeObject(
                        RemoveObjectArgs.builder().bucket(this.bucketName).object(objectName).build());
            }
        }
        // Removes the folder key again after the loop, which also covers prefixes that had no
        // marker object.
        this.minioClient.removeObject(
                RemoveObjectArgs.builder().bucket(this.bucketName).object(targetFolder).build());
    }

    /**
     * Uses the uploaded file's original name as the whole object path, so a blank original name
     * ends in FilePathRequiredException.
     */
    @Override
    public void saveFile(MultipartFile file) throws Exception {
        saveAsFile(file.getOriginalFilename(), file);
    }

    /**
     * Places the file under folderPath, keeping its original name.
     */
    @Override
    public void saveFile(String folderPath, MultipartFile file) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        saveAsFile(folderPath, file.getOriginalFilename(), file);
    }

    @Override
    public void saveAsFile(String folderPath, String fileName, MultipartFile file) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        // Builds the key as the parsed folder path plus the file name, then delegates to the
        // two-argument variant, which checks the bucket.
        saveAsFile(PathParser.parseFolderPath(folderPath) + fileName, file);
    }

    /**
     * Uploads a multipart file under filePath, overwriting any object at that key.
     */
    @Override
    public void saveAsFile(String filePath, MultipartFile file) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Bucket name is required!");
        }
        if (StringUtils.isBlank(filePath)) {
            throw new FilePathRequiredException("filePath is required!");
        }

        // The bucket is created before the file is checked, so a null or empty file may still
        // create the bucket even though no object is written.
        if (!this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            this.minioClient.makeBucket(
                    MakeBucketArgs.builder().bucket(this.bucketName).build()
            );
        }
        String targetObject = PathParser.parseFilePath(filePath);
        // A null or zero-byte upload is skipped without any error.
        if (file != null && file.getSize() > 0) {
            try (InputStream inputStream = file.getInputStream()) {
                // Object size -1 means unknown length, so the client uploads in parts of the given
                // part size; the upload's own content type is stored with the object.
                this.minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(this.bucketName)
                                .object(targetObject)
                                .stream(inputStream, -1, 10485796)
                                .contentType(file.getContentType()).build()
                );
            }
        }
    }

    /**
     * Same key building as the multipart variant, but for a local file.
     */
    @Override
    public void saveAsFile(String folderPath, String fileName, File file) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        saveAsFile(PathParser.parseFolderPath(folderPath) + fileName, file);
    }

    /**
     * Uploads a local file; a null, missing or empty file writes nothing and raises no error.
     */
    @Override
    public void saveAsFile(String filePath, File file) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Root path is required!");
        }
        if (StringUtils.isBlank(filePath)) {
            throw new FilePathRequiredException("filePath is required!");
        }

        if (!this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            this.minioClient.makeBucket(
                    MakeBucketArgs.builder().bucket(this.bucketName).build()
            );
        }
        String targetObject = PathParser.parseFilePath(filePath);
        if (file != null && file.exists() && file.length() > 0) {
            // The file stream is opened and closed here; no content type is set for local files.
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                this.minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(this.bucketName)
                                .object(targetObject)
                                .stream(fileInputStream, -1, 10485796)
                                .build()
                );
            }
        }
    }

    /**
     * Same key building as the other folder-plus-name variants, for a caller-supplied stream.
     */
    @Override
    public void saveAsFile(String folderPath, String fileName, InputStream inputStream) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        saveAsFile(PathParser.parseFolderPath(folderPath) + fileName, inputStream);
    }

    /**
     * Uploads from a caller-owned stream: it is read but not closed here.
     */
    @Override
    public void saveAsFile(String filePath, InputStream inputStream) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Root path is required!");
        }
        if (StringUtils.isBlank(filePath)) {
            throw new FilePathRequiredException("filePath is required!");
        }

        if (!this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            this.minioClient.makeBucket(
                    MakeBucketArgs.builder().bucket(this.bucketName).build()
            );
        }
        String targetObject = PathParser.parseFilePath(filePath);
        // Unlike the multipart and file variants, there is no size check, only a null check.
        if (inputStream != null) {
            this.minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(this.bucketName)
                            .object(targetObject)
                            .stream(inputStream, -1, 10485796)
                            .build()
            );
        }
    }

    /**
     * Prefixes a random UUID and "_", e.g. "report.pdf" becomes "<uuid>_report.pdf", so uploads
     * with the same name do not overwrite each other.
     */
    private String makeUniqFileName(String fileName) {
        UUID uuid = UUID.randomUUID();
        return uuid.toString() + "_" + fileName;
    }

    /**
     * Uploads every non-empty file in the map under folderPath, each under a UUID-prefixed name,
     * and returns one SavedFileInfo per stored file.
     */
    @Override
    public ArrayList<SavedFileInfo> saveFiles(String folderPath, Map<String, MultipartFile> files) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Root path is required!");
        }
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }

        if (!this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            this.minioClient.makeBucket(
                    MakeBucketArgs.builder().bucket(this.bucketName).build()
            );
        }
        String targetPath = PathParser.parseFolderPath(folderPath);
        ArrayList<SavedFileInfo> savedFileInfos = new ArrayList<>();

        // Map keys are only used for lookup; they do not affect the stored name.
        for (String key : files.keySet()) {
            MultipartFile file = files.get(key);
            // Null or empty entries are skipped, so the returned list can be shorter than the map.
            if (file != null && file.getSize() > 0) {
                String sourceFileName = file.getOriginalFilename();
                String savedFileName = makeUniqFileName(sourceFileName);
                long fileSize = file.getSize();
                // Extension without the dot, taken from the original name, e.g. "pdf" for
                // "report.pdf" and an empty string when there is none.
                String fileType = FilenameUtils.getExtension(sourceFileName);
                String filePath = targetPath + savedFileName;
                String contentType = file.getContentType();
                try (InputStream inputStream = file.getInputStream()) {
                    this.minioClient.putObject(
                            PutObjectArgs.builder()
                                    .bucket(this.bucketName)
                                    .object(filePath)
                                    .stream(inputStream, -1, 10485796)
                                    .contentType(file.getContentType()).build()
                    );
                }
                // Added only after putObject has returned, so a failed upload throws and the list
                // never names an object that was not written.
                savedFileInfos.add(new SavedFileInfo(targetPath, savedFileName, sourceFileName, fileType, contentType, fileSize));
            }
        }
        return savedFileInfos;
    }

    /**
     * Builds the key from folder and name, then delegates.
     */
    @Override
    public boolean deleteFile(String folderPath, String fileName) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        return deleteFile(PathParser.parseFolderPath(folderPath) + fileName);
    }

    /**
     * Returns true whenever removeObject returns; failures surface as exceptions, not as false.
     */
    @Override
    public boolean deleteFile(String filePath) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Root path is required!");
        }
        if (StringUtils.isBlank(filePath)) {
            throw new FilePathRequiredException("filePath is required!");
        }
        String targetObject = PathParser.parseFilePath(filePath);

        // A missing bucket is reported as BucketNotExistsException rather than created.
        if (this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(this.bucketName).build())) {
            this.minioClient.removeObject(
                    RemoveObjectArgs.builder().bucket(this.bucketName).object(targetObject).build()
            );
        } else {
            throw new BucketNotExistsException(this.bucketName + " is not exist!");
        }
        return true;
    }

    /**
     * Builds the key from folder and name, then reads the whole object into memory.
     */
    @Override
    public byte[] getBytes(String folderPath, String fileName) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        return getBytes(PathParser.parseFolderPath(folderPath) + fileName);
    }

    @Override
    public byte[] getBytes(String filePath) throws Exception {
        // The stream from getInputStream is closed here after it is fully read, so callers of
        // getBytes hold no open stream.
        try (InputStream stream = getInputStream(filePath)) {
            return IOUtils.toByteArray(stream);
        }
    }

    /**
     * Builds the key from folder and name, then delegates.
     */
    @Override
    public InputStream getInputStream(String folderPath, String fileName) throws Exception {
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        return getInputStream(PathParser.parseFolderPath(folderPath) + fileName);
    }

    /**
     * Returns the open object stream; the caller must close it.
     */
    @Override
    public InputStream getInputStream(String filePath) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Root path is required!");
        }
        if (StringUtils.isBlank(filePath)) {
            throw new FilePathRequiredException("filePath is required!");
        }
        String targetObject = PathParser.parseFilePath(filePath);

        return this.minioClient.getObject(
                GetObjectArgs.builder().bucket(this.bucketName).object(targetObject).build());
    }

    /**
     * Copies within the same bucket on the server side and reports the outcome as a boolean.
     */
    @Override
    public boolean copyFile(String sourceFilePath, String targetFilePath) throws Exception {
        if (StringUtils.isBlank(this.bucketName)) {
            throw new RootPathRequiredException("Root path is required!");
        }
        if (StringUtils.isBlank(sourceFilePath)) {
            throw new FilePathRequiredException("sourceFilePath is required!");
        }
        if (StringUtils.isBlank(targetFilePath)) {
            throw new FilePathRequiredException("targetFilePath is required!");
        }

        String sourceObjectPath = PathParser.parseFilePath(sourceFilePath);
        String targetObjectPath = PathParser.parseFilePath(targetFilePath);
        // Any exception from copyObject, such as a missing source, is caught and turned into
        // false; the argument checks above still throw.
        try {
            this.minioClient.copyObject(CopyObjectArgs.builder()
                            .bucket(this.bucketName)
                            .object(targetObjectPath)
                            .source(CopySource.builder()
                                    .bucket(this.bucketName)
                                    .object(sourceObjectPath)
                                    .build())
                    .build());
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Move is copy then delete; a false copy result becomes an IOException naming the source.
     */
    @Override
    public void moveFile(String sourceFilePath, String targetFilePath) throws Exception {
        // The source is deleted only after a copy that returned true, so a failed copy leaves the
        // source untouched, never loses data and is reported.
        if (copyFile(sourceFilePath, targetFilePath)) {
            deleteFile(sourceFilePath);
        } else {
            throw new IOException("file is not copied! : " + sourceFilePath);
        }
    }

    /**
     * Builds the key from folder and name after its own checks, then delegates.
     */
    @Override
    public boolean exists(String folderPath, String fileName) throws Exception {
        if (StringUtils.isBlank(bucketName)) {
            throw new RootPathRequiredException("bucketName is required!");
        }
        if (StringUtils.isBlank(folderPath)) {
            throw new FilePathRequiredException("folderPath is required!");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameRequiredException("fileName is required!");
        }
        return exists(PathParser.parseFolderPath(folderPath) + fileName);
    }

    /**
     * Reports whether an object exists by asking for its metadata.
     */
    @Override
    public boolean exists(String filePath) throws Exception {
        if (StringUtils.isBlank(bucketName)) {
            throw new RootPathRequiredException("bucketName is required!");
        }
        if (StringUtils.isBlank(filePath)) {
            throw new FilePathRequiredException("filePath is required!");
        }
        String targetObject = null;
        // A trailing "/" selects folder parsing, so folder markers written by createFolder can be
        // checked as well as files.
        if (StringUtils.endsWith(filePath, "/")) {
            targetObject = PathParser.parseFolderPath(filePath);
        } else {
            targetObject = PathParser.parseFilePath(filePath);
        }
        try {
            minioClient.statObject(
                    StatObjectArgs.builder()
                            .bucket(bucketName)
                            .object(targetObject)
                            .build()
            );
            return true;
        } catch (ErrorResponseException e) {
            // Only "NoSuchKey" and "NoSuchObject" mean a missing object and give false.
            String code = e.errorResponse().code();
            if (code.equals("NoSuchKey") || code.equals("NoSuchObject")) {
                return false;
            }
            // Any other server error, for example an access error, is rethrown instead of being
            // reported as absent.
            throw e;
        }
    }

}
