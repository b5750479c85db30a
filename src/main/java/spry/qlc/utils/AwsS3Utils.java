/*
 * Copies the objects under an S3 bucket prefix into a local folder under the app folder and
 * returns the local copies. It uses either the default AWS client or an anonymous path-style
 * client for a configured endpoint. Listing is paged, and an object is downloaded only when its
 * local copy is missing or out of date.
 */
package spry.qlc.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 * Data stores in S3: a store path s3://bucket/prefix.
 */
public class AwsS3Utils {
    public static final String S3_ENDPOINT = "S3 Endpoint";

    /**
     * Downloads the objects under the store path into a folder under the app folder.
     *
     * @return the downloaded files
     */
    public static List<File> getFilesInBucket(File storePath) {
        String path = storePath.getPath().replace(File.separatorChar, '/');
        path = path.substring(path.lastIndexOf("s3:") + 3).replaceFirst("^/+", "");
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String prefix = slash < 0 ? "" : path.substring(slash + 1);
        File localDir = new File(new File(FileUtils.getAppDir(), "s3"), bucket);

        List<File> files = new ArrayList<>();
        AmazonS3 s3 = getClient();
        ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
        ListObjectsV2Result result;
        do {
            result = s3.listObjectsV2(request);
            for (S3ObjectSummary summary : result.getObjectSummaries()) {
                // Keys that end in a slash name no file to download and are skipped.
                if (summary.getKey().endsWith("/")) {
                    continue;
                }
                File local = new File(localDir, summary.getKey());
                // An object is fetched again when its local copy is missing, differs in size, or
                // is older than the object's last modification; otherwise the existing local file
                // is reused.
                if (!local.exists() || local.length() != summary.getSize()
                        || local.lastModified() < summary.getLastModified().getTime()) {
                    local.getParentFile().mkdirs();
                    s3.getObject(new GetObjectRequest(bucket, summary.getKey()), local);
                }
                files.add(local);
            }
            // The continuation token is set after every page, and the loop goes on while the
            // listing reports that it was truncated.
            request.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());
        Logger.getLogger("spry.qlc").info(files.size() + " files in " + storePath);
        return files;
    }

    /**
     * @return the "S3 Endpoint" option, empty for AWS itself
     */
    public static String getEndpoint() {
        Object endpoint = NewOptionsManager.getInstance().getOption(S3_ENDPOINT);
        return endpoint == null ? "" : endpoint.toString().trim();
    }

    private static AmazonS3 getClient() {
        String endpoint = getEndpoint();
        if (endpoint.isEmpty()) {
            return AmazonS3ClientBuilder.defaultClient();
        }
        // A custom endpoint gets a fixed region, path-style addressing and anonymous credentials,
        // so its requests carry no account keys.
        return AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                .build();
    }
}
