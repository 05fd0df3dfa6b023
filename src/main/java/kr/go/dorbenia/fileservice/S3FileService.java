/*
 * Stores, reads, copies, moves and deletes files as objects in one S3-compatible bucket, whose
 * name is held in rootPath. The client comes from the five-argument constructor or from init on
 * the lazily created shared instance, and until one of these runs, s3 and rootPath are null.
 * Writes check rootPath and the path argument, create the bucket if it is missing, then put the
 * object. Reads and deletes throw BucketNotExistsException when the bucket is missing, while
 * copyFile returns false and exists only asks doesObjectExist. Folder-and-name overloads join
 * PathParser.parseFolderPath(folderPath) with the name and delegate to the single-path overload,
 * which forms the key with a PathParser call.
 */
package kr.go.dorbenia.fileservice;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class S3FileService implements FileService {
    /**
     * Every operation dereferences this client, so it must be set by the five-argument constructor
     * or by init before any other call.
     */
    private AmazonS3 s3;
    /**
     * Used as the bucket name in every request, not as a key prefix; object keys come only from
     * the path arguments.
     */
    private String rootPath;
    /**
     * Only the five-argument constructor sets this, so on the shared instance from getInstance it
     * stays null and the logging in saveAsFile is skipped.
     */
    private Logger logger;

    /**
     * Leaves s3, rootPath and logger null; LazyHolder relies on this and expects init to be called
     * afterwards.
     */
    public S3FileService() { }

    public S3FileService(String regionName, String endPoint, String accessKey, String secretKey, String rootPath) {
        this.s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, regionName))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .build();
        this.rootPath = rootPath;
        logger = LoggerFactory.getLogger(S3FileService.class);
    }

    /**
     * The shared instance is created on the first call here, but it has no client until init has
     * run on it.
     */
    public static S3FileService getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder class only when INSTANCE is first read, and class
     * initialization runs once, so only one shared instance is ever built.
     */
    public static class LazyHolder {
        private static final S3FileService INSTANCE = new S3FileService();
    }

    /**
     * A client that already exists is kept, so a second call with different credentials or
     * endpoint changes only rootPath. For example, init(r, e, k1, s1, "a") then init(r, e, k2, s2,
     * "b") keeps the k1 client and targets bucket "b".
     */
    public S3FileService init(String regionName, String endPoint, String accessKey, String secretKey, String rootPath) {
        if (this.s3 == null) {
            this.s3 = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, regionName))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                    .build();
        }
        this.rootPath = rootPath;
        return this;
    }

    /**
     * 폴더 생성
     * @param folderPath
     * @name createFolder
     */
    @Override
    public void createFolder(String folderPath) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("Root path is required!");

        if (StringUtils.isBlank(folderPath))
            throw new FilePathRequiredException("folderPath is required!");

        // A missing bucket is created here rather than rejected, unlike deleteFolder, which
        // throws.
        if (!this.s3.doesBucketExistV2(this.rootPath))
            this.createBucket(this.rootPath);

        ObjectMetadata om = new ObjectMetadata();
        // The marker object is empty, and declaring zero length lets the SDK send it without
        // reading the stream to learn its size.
        om.setContentLength(0L);
        // The folder is represented by this zero-length marker key, which exists() can later find
        // by a path ending in "/".
        om.setContentType("application/x-directory");

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(new byte[0]);
        PutObjectRequest putObjectRequest = new PutObjectRequest(this.rootPath, PathParser.parseFolderPath(folderPath), byteArrayInputStream, om);
        this.s3.putObject(putObjectRequest);
        byteArrayInputStream.close();
    }

    /**
     * 폴더 삭제
     * @param folderPath
     * @name deleteFolder
     */
    @Override
    public void deleteFolder(String folderPath) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("root path is required!");

        if (StringUtils.isBlank(folderPath))
            throw new FilePathRequiredException("folderName is required!");

        // Deletes the keys listed under the folder prefix, listing again while a listing is cut
        // short, then the folder key itself. S3 deletes of absent keys do not fail, so the marker
        // may already be gone.
        String targetPath = PathParser.parseFolderPath(folderPath);
        // Only a missing bucket throws here; an empty or absent folder prefix lists nothing and
        // ends with a delete of the marker key.
        if (this.s3.doesBucketExistV2(this.rootPath)) {
            ObjectListing objects;
            do {
                objects = this.s3.listObjects(this.rootPath, targetPath);
                for (S3ObjectSummary objectSummary : objects.getObjectSummaries()) {
                    this.s3.deleteObject(this.rootPath, objectSummary.getKey());
                }
            } while (objects.isTruncated());
            this.s3.deleteObject(this.rootPath, targetPath);
        } else {
            throw new BucketNotExistsException("bucket is not exist! (bucketName:" + this.rootPath + ")");
        }
    }

    /**
     * Prefixes a random UUID so repeated uploads of the same name get distinct keys. For example,
     * "report.pdf" becomes a 36-character UUID, then "_", then "report.pdf", which is 47
     * characters in all.
     */
    private String makeUniqFileName(String fileName) {
        UUID uuid = UUID.randomUUID();
        return uuid.toString() + "_" + fileName;
    }

    /**
     * 파일 저장
     * <p>rootPath 의 지정된 경로에 파일이 저장된다.
     * @param file
     * @name saveFile
     */
    @Override
    public void saveFile(MultipartFile file) throws Exception {
        // The original client file name is used as the whole path, so the object key has no folder
        // part beyond what that name carries.
        this.saveAsFile(file.getOriginalFilename(), file);
    }

    /**
     * 파일 저장
     * <p>rootPath + folderPath 의 지정된 경로에 파일이 저장된다.
     * @param folderPath
     * @param file
     * @name saveFile
     */
    @Override
    public void saveFile(String folderPath, MultipartFile file) throws Exception {
        this.saveAsFile(folderPath, file.getOriginalFilename(), file);
    }

    /**
     * 파일 저장하기
     * <p>folderPath 하위에 fileName 으로 저장된다.
     * @param folderPath
     * @param fileName
     * @param file
     * @name saveAsFile
     */
    @Override
    public void saveAsFile(String folderPath, String fileName, MultipartFile file) throws Exception {
        this.saveAsFile(PathParser.parseFolderPath(folderPath) + fileName, file);
    }

    /**
     * Target for the MultipartFile overloads; the bucket is created even when the file is then
     * skipped.
     */
    @Override
    public void saveAsFile(String filePath, MultipartFile file) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("Root path is required!");

        if (StringUtils.isBlank(filePath))
            throw new FilePathRequiredException("filePath is required!");

        if (logger != null) {
            logger.info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            logger.info("rootpath : " + rootPath);
            logger.info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }

        if (!this.s3.doesBucketExistV2(this.rootPath)) {
            this.createBucket(this.rootPath);
            if (logger != null) {
                logger.info("#######################################");
                logger.info("CREATE BUCKET!");
                logger.info("#######################################");
            }
        }
        if (logger != null) {
            logger.info("#######################################");
            logger.info("rootpath : " + rootPath);
            logger.info("#######################################");
        }

        // A null or zero-byte upload is skipped without an error, so the caller cannot tell it
        // apart from a stored file.
        if (file != null && file.getSize() > 0) {
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentType(file.getContentType());
            // Declaring the length from getSize lets the SDK stream the upload without buffering
            // it to find its size.
            objectMetadata.setContentLength(file.getSize());

            this.s3.putObject(new PutObjectRequest(this.rootPath,
                    PathParser.parseFilePath(filePath),
                    file.getInputStream(), objectMetadata));
        }
    }

    /**
     * 파일 저장하기
     * @param folderPath
     * @param fileName
     * @param file
     * @name saveAsFile
     */
    @Override
    public void saveAsFile(String folderPath, String fileName, File file) throws Exception {
        this.saveAsFile(PathParser.parseFolderPath(folderPath) + fileName, file);
    }

    @Override
    public void saveAsFile(String filePath, File file) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("Root path is required!");

        if (StringUtils.isBlank(filePath))
            throw new FilePathRequiredException("filePath is required!");

        if (!this.s3.doesBucketExistV2(this.rootPath))
            this.createBucket(this.rootPath);

        // Besides a null file, one that does not exist or has length 0 is skipped without error;
        // otherwise the SDK uploads the file from disk.
        if (file != null && file.exists() && file.length() > 0) {
            this.s3.putObject(this.rootPath, PathParser.parseFilePath(filePath), file);
        }
    }

    /**
     * 파일 저장하기
     * @param folderPath
     * @param fileName
     * @param inputStream
     * @name saveAsFile
     */
    @Override
    public void saveAsFile(String folderPath, String fileName, InputStream inputStream) throws Exception {
        this.saveAsFile(PathParser.parseFolderPath(folderPath) + fileName, inputStream);
    }

    /**
     * 파일 저장하기
     * @param filePath
     * @param inputStream
     * @name saveAsFile
     */
    @Override
    public void saveAsFile(String filePath, InputStream inputStream) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("Root path is required!");

        if (StringUtils.isBlank(filePath))
            throw new FilePathRequiredException("filePath is required!");

        if (!this.s3.doesBucketExistV2(this.rootPath))
            this.createBucket(this.rootPath);

        // No content length is set in this metadata, so the SDK cannot know the stream size in
        // advance.
        PutObjectRequest request = new PutObjectRequest(this.rootPath, PathParser.parseFilePath(filePath), inputStream, new ObjectMetadata());
        // Caps how much of the stream the SDK may mark and re-read on a retry at 10 * 1024 * 1024
        // = 10,485,760 bytes.
        request.getRequestClientOptions().setReadLimit(10 * 1024 * 1024);
        this.s3.putObject(request);
    }

    /**
     * 파일 저장
     * <p>files 대상파일들을 저장하고 저장된 파일의정보를 Arraylist 형태로 반환한다.
     * @param folderPath
     * @param files
     * @return
     * @name saveFiles
     */
    @Override
    public ArrayList<SavedFileInfo> saveFiles(String folderPath, Map<String, MultipartFile> files) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("Root path is required!");

        if (StringUtils.isBlank(folderPath))
            throw new FilePathRequiredException("folderPath is required!");

        if (!this.s3.doesBucketExistV2(this.rootPath))
            this.createBucket(this.rootPath);

        // Every file in the map is stored under this one folder key; the map's own keys play no
        // part in the stored names.
        String targetPath = PathParser.parseFolderPath(folderPath);
        ArrayList<SavedFileInfo> savedFileInfos = new ArrayList<>();
        String filePath;
        String contentType;
        long fileSize;
        String fileType;
        String sourceFileName;
        String savedFileName;
        MultipartFile file;

        // Entries are processed in the map's key order, and null or zero-byte files are skipped,
        // so the returned list may be shorter than the map and is empty for an empty map.
        for (String key : files.keySet()) {
            file = files.get(key);
            if (file != null && file.getSize() > 0) {
                sourceFileName = file.getOriginalFilename();
                savedFileName = this.makeUniqFileName(sourceFileName);
                fileSize = file.getSize();
                // The extension is taken from the original name, for example "a.tar.gz" gives "gz"
                // and a name with no dot gives "".
                fileType = FilenameUtils.getExtension(sourceFileName);
                filePath = targetPath + savedFileName;
                contentType = file.getContentType();

                // Unlike the single-file path, no content type or length is put in the metadata
                // here; contentType and fileSize are only recorded in the returned SavedFileInfo.
                this.s3.putObject(new PutObjectRequest(rootPath, filePath, file.getInputStream(), new ObjectMetadata()));
                // The returned entry holds the UUID-prefixed saved name together with the original
                // name, and a caller needs both folder and saved name to read the file back.
                savedFileInfos.add(new SavedFileInfo(targetPath, savedFileName, sourceFileName, fileType, contentType, fileSize));
            }
        }
        return savedFileInfos;
    }

    /**
     * 선택 파일 삭제
     * <p>매개변수 folderPath 경로에 있는 fileName 파일을 삭제한다.
     * @param folderPath
     * @param fileName
     * @return
     * @name deleteFile
     */
    @Override
    public boolean deleteFile(String folderPath, String fileName) throws Exception {
        String filePath = PathParser.parseFolderPath(folderPath) + fileName;
        return this.deleteFile(filePath);
    }

    @Override
    public boolean deleteFile(String filePath) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("Root path is required!");

        if (StringUtils.isBlank(filePath))
            throw new FilePathRequiredException("filePath is required!");

        // True means only that the delete was sent: S3 does not fail a delete for a key that is
        // absent, so a missing file also returns true.
        if (this.s3.doesBucketExistV2(this.rootPath)) {
            this.s3.deleteObject(this.rootPath, PathParser.parseFilePath(filePath));
            return true;
        } else {
            throw new BucketNotExistsException("bucket is not exist! (bucket:" + this.rootPath + ")");
        }
    }

    /**
     * 바이트 배열 반환
     * @param folderPath
     * @param fileName
     * @name getBytes
     */
    @Override
    public byte[] getBytes(String folderPath, String fileName) throws Exception {
        return this.getBytes(PathParser.parseFolderPath(folderPath) + fileName);
    }

    @Override
    public byte[] getBytes(String filePath) throws Exception {
        // The key is formed here and again inside getObject. The whole object content is then read
        // into memory, so large objects need matching heap.
        S3Object s3Object = this.getObject(PathParser.parseFilePath(filePath));
        return IOUtils.toByteArray(s3Object.getObjectContent());
    }

    /**
     * Returns at once if the bucket already exists, so calling it again is harmless; a blank name
     * throws RootPathRequiredException.
     */
    private void createBucket(String bucketName) throws Exception {
        if (StringUtils.isBlank(bucketName))
            throw new RootPathRequiredException("bucket is required!");

        if (!this.s3.doesBucketExistV2(bucketName))
            this.s3.createBucket(bucketName);
    }

    /**
     * S3 객체 반환
     * @param folderPath
     * @param fileName
     * @name getObject
     */
    private S3Object getObject(String folderPath, String fileName) throws Exception {
        return this.getObject(PathParser.parseFolderPath(folderPath) + fileName);
    }

    /**
     * All reads go through here. Blank arguments and a missing bucket throw before any download,
     * and a missing key surfaces as the SDK's service exception from getObject.
     */
    private S3Object getObject(String filePath) throws Exception {
        S3Object s3Object = null;

        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("root path is required!");

        if (StringUtils.isBlank(filePath))
            throw new FilePathRequiredException("filePath is required!");

        if (this.s3.doesBucketExistV2(this.rootPath)) {
            filePath = PathParser.parseFilePath(filePath);
            s3Object = this.s3.getObject(this.rootPath, filePath);
        } else {
            throw new BucketNotExistsException("bucket is not exist! (bucket:" + this.rootPath + ")");
        }
        return s3Object;
    }

    /**
     * 스트림 반환
     * @param folderPath
     * @param fileName
     * @name getInputStream
     */
    @Override
    public InputStream getInputStream(String folderPath, String fileName) throws Exception {
        return this.getInputStream(PathParser.parseFolderPath(folderPath) + fileName);
    }

    @Override
    public InputStream getInputStream(String filePath) throws Exception {
        // The returned stream reads directly from the S3 response, and closing it is left to the
        // caller.
        return this.getObject(filePath).getObjectContent();
    }

    /**
     * 파일복사
     * @param sourceFilePath
     * @param targetFilePath
     * @name copyFile
     */
    @Override
    public boolean copyFile(String sourceFilePath, String targetFilePath) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("root path is required!");

        if (StringUtils.isBlank(sourceFilePath))
            throw new FilePathRequiredException("sourceFilePath is required!");

        if (StringUtils.isBlank(targetFilePath))
            throw new FilePathRequiredException("targetFilePath is required!");

        // False is returned when S3 rejects the copy or the bucket is missing.
        try {
            // Source and target keys are in the same bucket. Only AmazonServiceException is turned
            // into false; client-side SDK errors still propagate to the caller.
            if (this.s3.doesBucketExistV2(this.rootPath)) {
                CopyObjectRequest copyObjectRequest =
                        new CopyObjectRequest(this.rootPath, PathParser.parseFilePath(sourceFilePath),
                                this.rootPath, PathParser.parseFilePath(targetFilePath));
                this.s3.copyObject(copyObjectRequest);
                return true;
            }
        } catch(AmazonServiceException aex) {
            return false;
        }
        return false;
    }

    /**
     * 파일 이동하기
     * @param sourceFilePath
     * @param targetFilePath
     * @name moveFile
     */
    @Override
    public void moveFile(String sourceFilePath, String targetFilePath) throws Exception {
        // A move is a copy followed by a delete and is not atomic. The source is removed only
        // after copyFile reports success, so a failed copy leaves it in place and is reported.
        if (this.copyFile(sourceFilePath, targetFilePath))
            this.s3.deleteObject(this.rootPath, PathParser.parseFilePath(sourceFilePath));
        else
            throw new IOException("file is not copied! : " + sourceFilePath);
    }

    /**
     * 파일 존재를 확인
     * @param folderPath
     * @param fileName
     * @name exists
     */
    @Override
    public boolean exists(String folderPath, String fileName) throws Exception {
        // Each part is validated separately, which the joined path alone could not show, and the
        // checks above then run again in exists(filePath).
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("root path is required!");

        if (StringUtils.isBlank(folderPath))
            throw new FilePathRequiredException("folderPath is required!");

        if (StringUtils.isBlank(fileName))
            throw new FileNameRequiredException("fileName is required!");

        return this.exists(PathParser.parseFolderPath(folderPath) + fileName);
    }

    @Override
    public boolean exists(String filePath) throws Exception {
        if (StringUtils.isBlank(this.rootPath))
            throw new RootPathRequiredException("root path is required!");

        if (StringUtils.isBlank(filePath))
            throw new FilePathRequiredException("filePath is required!");

        String checkPath = null;
        // A trailing "/" selects the folder form of the key, matching the marker that createFolder
        // writes, so "docs/" checks the folder marker and "docs/a.txt" checks a file.
        if (StringUtils.endsWith(filePath, "/"))
            checkPath = PathParser.parseFolderPath(filePath);
        else
            checkPath = PathParser.parseFilePath(filePath);

        // Unlike the other read paths, the bucket is not checked first, so the result rests on the
        // SDK's doesObjectExist alone.
        return this.s3.doesObjectExist(this.rootPath, checkPath);
    }

}
