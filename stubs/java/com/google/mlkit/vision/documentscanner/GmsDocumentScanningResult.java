// Stand-in for GmsDocumentScanningResult of com.google.android.gms:play-services-mlkit-document-scanner
// (not served here): the scanner activity's answer (page image URIs, optional PDF), carried as the
// Parcelable extra "extra_scanning_result" of the result Intent. The host program that plays the
// scanner UI builds it from page images it made and answers with toActivityResultIntent().
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GmsDocumentScanningResult implements Parcelable {
  static final String EXTRA_SCANNING_RESULT = "extra_scanning_result";

  private final List<Page> pages;
  @Nullable private final Pdf pdf;

  public GmsDocumentScanningResult(List<Uri> pageImageUris, @Nullable Uri pdfUri, int pdfPageCount) {
    List<Page> list = new ArrayList<>();
    for (Uri uri : pageImageUris) {
      list.add(new Page(uri));
    }
    pages = Collections.unmodifiableList(list);
    pdf = pdfUri == null ? null : new Pdf(pdfUri, pdfPageCount);
  }

  public List<Page> getPages() {
    return pages;
  }

  @Nullable
  public Pdf getPdf() {
    return pdf;
  }

  @Nullable
  public static GmsDocumentScanningResult fromActivityResultIntent(@Nullable Intent data) {
    return data == null ? null : data.getParcelableExtra(EXTRA_SCANNING_RESULT);
  }

  public Intent toActivityResultIntent() {
    return new Intent().putExtra(EXTRA_SCANNING_RESULT, this);
  }

  public static final class Page {
    private final Uri imageUri;

    Page(Uri imageUri) {
      this.imageUri = imageUri;
    }

    public Uri getImageUri() {
      return imageUri;
    }
  }

  public static final class Pdf {
    private final Uri uri;
    private final int pageCount;

    Pdf(Uri uri, int pageCount) {
      this.uri = uri;
      this.pageCount = pageCount;
    }

    public Uri getUri() {
      return uri;
    }

    public int getPageCount() {
      return pageCount;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(pages.size());
    for (Page page : pages) {
      Uri.writeToParcel(dest, page.imageUri);
    }
    Uri.writeToParcel(dest, pdf == null ? null : pdf.uri);
    dest.writeInt(pdf == null ? 0 : pdf.pageCount);
  }

  public static final Creator<GmsDocumentScanningResult> CREATOR = new Creator<GmsDocumentScanningResult>() {
    @Override
    public GmsDocumentScanningResult createFromParcel(Parcel in) {
      int count = in.readInt();
      List<Uri> uris = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        uris.add(Uri.CREATOR.createFromParcel(in));
      }
      Uri pdfUri = Uri.CREATOR.createFromParcel(in);
      return new GmsDocumentScanningResult(uris, pdfUri, in.readInt());
    }

    @Override
    public GmsDocumentScanningResult[] newArray(int size) {
      return new GmsDocumentScanningResult[size];
    }
  };
}
