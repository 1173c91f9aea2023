/*
 * Downloads a word list, builds a character trie from it, and answers whether a text contains any
 * listed word. The constructor starts loadKeywords, whose download callback reads the file's lines
 * in lowercase and builds the trie. The trie is stored in the static keywordTree, so every
 * instance shares one tree. Until that callback has run on the main thread, containsSensitiveWord
 * returns false.
 */
package com.obbelix.pellemex.filter;

import android.util.Log;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.pellemex.callback.ValueCallback;
import com.obbelix.pellemex.download.DownloadCallback;
import com.obbelix.pellemex.download.DownloadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensitiveWordsFilter {
    private final String tag = "SensiWordsFilter";
    private DownloadManager downloader = new DownloadManager(ApiClient.httpClient());
    /**
     * Nested maps keyed by one-character strings, each node also holding isEnd as "0" or "1"; the
     * multi-character key cannot clash with child keys, and null means not loaded.
     */
    private static Map<String, Object> keywordTree = null;


    public SensitiveWordsFilter() {
        initKeywords();
    }

    private void initKeywords() {
        loadKeywords(null);
    }

    public void loadKeywords(ValueCallback<Boolean> callback) {
        // Only an unloaded tree starts a download; otherwise the callback gets true at once, on
        // the caller's thread.
        if (keywordTree == null) {
            // Cancels any download this instance still has running before starting a new one,
            // since the downloader tracks only one call.
            if (!downloader.isCancelled()) {
                downloader.cancel();
            }

            downloader.download("https://files.example/client/SensityWords/sensi_words.txt",
                    FileUtils.getMustFilePath(),
                    "sensi_words.txt", new DownloadCallback() {
                        @Override
                        public void onFailure() {
                            // A failed download leaves no tree, so a later loadKeywords call tries
                            // again.
                            keywordTree = null;
                            if (callback != null) {
                                Logger.info(tag, "download sensi_words.txt is failed");
                                callback.accept(false);
                            }
                        }

                        @Override
                        public void onSuccess(File file) {
                            Logger.info(tag, "download sensi_words.txt is succeed");
                            Log.i(tag, file.getAbsolutePath());
                            Set<String> words = readWords(file);
                            keywordTree = buildTrie(words);
                            if (callback != null) {
                                callback.accept(true);
                            }
                        }
                    });
        } else {
            if (callback != null) {
                callback.accept(true);
            }
        }
    }

    /**
     * 根据敏感词集合构建字典树，每个节点用 isEnd 标记是否为词尾
     */
    private Map<String, Object> buildTrie(Collection<String> words) {

        if (words == null) {
            return null;
        }

        // Example: the words "ab" and "abc" give a→b→c, with isEnd "0" on a and "1" on b and c; an
        // empty word adds nothing.
        Map<String, Object> trie = new HashMap<>(words.size());
        for (String word : words) {
            int len = word.length();
            Map<String, Object> node = trie;
            String key;
            Map<String, Object> child;
            for (int i = 0; i < len; i++) {
                key = String.valueOf(word.charAt(i));
                child = (Map<String, Object>) node.get(key);
                if (child == null) {
                    child = new HashMap<>(2);
                    child.put("isEnd", "0");
                    node.put(key, child);
                }
                // Set even when the node already exists, so a word that is a prefix of an earlier
                // word still marks its end.
                if (i == len - 1) {
                    child.put("isEnd", "1");
                }
                node = child;
            }
        }
        return trie;
    }

    public boolean containsSensitiveWord(String text) {
        boolean found = false;
        if (keywordTree != null) {
            // Lowercased to match the words, which readWords lowercases on load; text must not be
            // null once the tree is loaded.
            text = text.toLowerCase();
            int len = text.length();
            for (int i = 0; i < len; i++) {
                // Tries each start position and stops at the first one where a listed word begins.
                int length = matchLengthAt(text, i);
                if (length > 0) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private int matchLengthAt(final String text, int start) {
        if (keywordTree == null) {
            throw new RuntimeException("found keywords map is null");
        }
        Map<String, Object> root = keywordTree;
        int len = text.length();
        int matchLength = 0;
        boolean found = false;
        char ch;
        Map<String, Object> current = root;
        // Follows the trie as far as the text matches and records whether any node passed ends a
        // word.
        for (int beginIndex = start; beginIndex < len; beginIndex++) {
            ch = text.charAt(beginIndex);
            current = (Map<String, Object>) current.get(String.valueOf(ch));
            if (current == null) {
                break;
            }
            matchLength++;
            if ("1".equals(current.get("isEnd"))) {
                found = true;
            }
        }
        // The result is the length of the whole matched path, not of the word found: with "ab" and
        // "abcd" listed, "abcx" gives 3; callers only compare it with 0.
        if (!found) {
            matchLength = 0;
        }
        return matchLength;
    }

    private Set<String> readWords(File file) {
        Set<String> words = new HashSet<>();

        BufferedReader br = null;
        try {
            String line = null;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            while ((line = br.readLine()) != null) {
                // One word per line, lowercased; the set drops duplicates, and on a read error the
                // words read so far are returned.
                words.add(line.toLowerCase());
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return words;
    }

    public void destroy() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
        if (keywordTree != null) {
            // The tree is static, so clearing it here empties it for every instance.
            keywordTree.clear();
            keywordTree = null;
        }
    }
}
