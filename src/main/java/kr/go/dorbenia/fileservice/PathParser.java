package kr.go.dorbenia.fileservice;

import org.apache.commons.lang3.StringUtils;

/**
 * 오브젝트 스토리지 키 경로 변환
 */
public class PathParser {

    /**
     * 파일 키: "\" 는 "/" 로 읽고 앞뒤의 "/" 를 없앤다. ("/Downloads/a.pdf" -> "Downloads/a.pdf")
     */
    public static String parseFilePath(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return filePath;
        }
        return StringUtils.strip(filePath.replace('\\', '/'), "/");
    }

    /**
     * 폴더 키: 파일 키와 같되 "/" 하나로 끝난다. ("/Downloads" -> "Downloads/"), 빈 값은 ""
     */
    public static String parseFolderPath(String folderPath) {
        String path = parseFilePath(folderPath);
        return StringUtils.isBlank(path) ? "" : path + "/";
    }
}
