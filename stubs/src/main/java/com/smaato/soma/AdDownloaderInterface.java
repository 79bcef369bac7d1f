// Stand-in for Smaato's ad downloader, the source named in each answer.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
