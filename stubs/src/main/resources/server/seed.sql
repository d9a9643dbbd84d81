-- Stand-in gateway's seed data. Song packages are packed from files/songs/<name>.* on request.
INSERT INTO ae_song_tags (id, tag, url) VALUES
(30, '流行', 'http://files.guitarapp.example/covers/tag30.png'),
(31, '民谣', 'http://files.guitarapp.example/covers/tag31.png'),
(32, '经典', 'http://files.guitarapp.example/covers/tag32.png'),
(35, '儿歌', 'http://files.guitarapp.example/covers/tag35.png');
INSERT INTO ae_song (id, name, author, tag, hot, url, img_url, id_list2) VALUES
(1, '晚风', '林然', 30, 10000, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', 'http://files.guitarapp.example/covers/song1.png', ',1,'),
(2, '春天', '林然', 30, 500, 'http://files.guitarapp.example/songs/chuntian-renralin.rar', 'http://files.guitarapp.example/covers/song2.png', ',1,2,'),
(3, '小路', '陈音', 30, 300, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', '', ''),
(4, '远方', '陈音', 30, 200, 'http://files.guitarapp.example/songs/chuntian-renralin.rar', 'http://files.guitarapp.example/covers/song1.png', ',2,'),
(5, '老歌', '王乐', 31, 10000, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', 'http://files.guitarapp.example/covers/song2.png', ',1,'),
(6, '山谷', '王乐', 31, 800, 'http://files.guitarapp.example/songs/chuntian-renralin.rar', '', ''),
(7, '河流', '', 31, 100, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', '', ',2,'),
(8, '月光', '周弦', 32, 10000, 'http://files.guitarapp.example/songs/chuntian-renralin.rar', 'http://files.guitarapp.example/covers/song1.png', ''),
(9, '旧时光', '周弦', 32, 700, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', '', ',1,'),
(10, '雨后', '李琴', 32, 50, 'http://files.guitarapp.example/songs/chuntian-renralin.rar', '', ''),
(11, '小星星', '童谣', 35, 900, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', 'http://files.guitarapp.example/covers/song2.png', ''),
(12, '两只老虎', '童谣', 35, 600, 'http://files.guitarapp.example/songs/chuntian-renralin.rar', '', ',2,'),
(13, '海边', '林然', 30, 0, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', '', '');
INSERT INTO ae_song_list (id, title, comment, count, url, hot_num) VALUES
(1, '入门精选', '适合初学者的歌曲', 1200, 'http://files.guitarapp.example/covers/album1.png', 1),
(2, '轻松弹唱', '轻松好听的弹唱歌曲', 800, 'http://files.guitarapp.example/covers/album2.png', 2);
INSERT INTO ae_video (id, title, sub_title, path, cover, created_at) VALUES
(1, '第一课：认识设备', '开机、绑定与充电', 'http://files.guitarapp.example/videos/lesson1.mp4', 'http://files.guitarapp.example/covers/video1.png', '2026-01-01 10:00:00'),
(2, '第二课：扫弦节奏', '上下扫弦的基本节奏', 'http://files.guitarapp.example/videos/lesson2.mp4', 'http://files.guitarapp.example/covers/video2.png', '2026-01-02 10:00:00'),
(3, '第三课：跟着歌曲练习', '选择模式与计分', 'http://files.guitarapp.example/videos/lesson3.mp4', 'http://files.guitarapp.example/covers/video3.png', '2026-01-03 10:00:00');
INSERT INTO ae_apk (id, type, version, comment, url) VALUES
(1, 1, '1', '当前版本', 'http://files.guitarapp.example/apk/renralin.apk'),
(2, 2, '3', '固件 v3：提升连接稳定性', 'http://files.guitarapp.example/firmware/renralin.bin'),
(3, 3, '1', '音色与节奏资源包', 'http://files.guitarapp.example/resources.rar');
