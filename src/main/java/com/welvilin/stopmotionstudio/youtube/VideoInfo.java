/*
 * Holds one video as filled in by VideoSearchTask.fetchVideoDetails, with getters for the title,
 * id, thumbnail URL and url.
 */
package com.welvilin.stopmotionstudio.youtube;

public class VideoInfo {

	/**
	 * The three counts stay 0 unless set; fetchVideoDetails also sets 0 when the API omits one.
	 */
	private int viewCount;
	private int likeCount;
	private int commentCount;
	private String title;
	private String description;
	private String channelTitle;
	private String channelId;
	private String id;
	private String thumbnailUrl;
	/**
	 * Built by fetchVideoDetails as the configured watch URL prefix followed by id.
	 */
	private String url;

	public VideoInfo() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setThumbnailUrl(String thumbnail) {
		this.thumbnailUrl = thumbnail;
	}

	public String getUrl() {
		return url;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
