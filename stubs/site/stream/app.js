// Stand-in for the streaming site's script: plays a show's episode in the page's video, keeps
// window.ST (what the app reads for casting) and the recent list in localStorage
// st_streamRecent, and searches videos through the app's bridge TubeApp.
var SHOWS = [
  {name: 'Harbor Lights', ep: 'EP1', q: '360p', src: '/media/muxed.mp4', img: '/thumb/harbor.png', href: '#show/harbor/1'},
  {name: 'Night Market', ep: 'EP3', q: '', srv: 'HLS', src: '/media/live.m3u8', img: '/thumb/market.png', href: '#show/market/3'}
];
window.ST = {};

function play(s) {
  var v = document.getElementById('v');
  v.src = s.src;
  v.play();
  ST.currentStreamUrl = ST.bestCastStreamUrl = location.origin + s.src;
  ST.currentTitle = {name: s.name};
  ST.currentLabel = s.name + ' ' + s.ep;
  var recent = JSON.parse(localStorage.getItem('st_streamRecent') || '[]').filter(function (r) { return r.href !== s.href; });
  recent.unshift({name: s.name, img: location.origin + s.img, epLabel: s.ep, qLabel: s.q, srvName: s.srv || '', pos: 0, dur: 6, href: s.href});
  localStorage.setItem('st_streamRecent', JSON.stringify(recent.slice(0, 30)));
}

window.addEventListener('DOMContentLoaded', function () {
  var v = document.getElementById('v');
  v.ontimeupdate = function () { ST.curSec = v.currentTime; ST.durationSec = v.duration; };
  SHOWS.forEach(function (s) {
    var d = document.createElement('div');
    d.className = 'show';
    d.textContent = s.name + ' · ' + s.ep;
    d.onclick = function () { play(s); };
    document.getElementById('shows').appendChild(d);
  });
  document.getElementById('f').onsubmit = function (e) {
    e.preventDefault();
    var r = JSON.parse(TubeApp.engine('search', JSON.stringify([document.getElementById('q').value, 'videos'])));
    var out = document.getElementById('results');
    out.innerHTML = '';
    (r.items || []).forEach(function (it) {
      var d = document.createElement('div');
      d.className = 'show';
      d.textContent = it.name + ' · ' + it.up;
      d.onclick = function () { TubeApp.watch(it.url); };
      out.appendChild(d);
    });
    if (r.error) out.textContent = r.error;
  };
});
