# Stand-in dongle profile: a cold start and a short drive through town and out of it.
# time(s) speed(km/h) rpm state
vin=WDD2040081A123456
protocol=1
fuel=petrol
displacement=1796
power=135
0    0    0     off
3    0    950   on
10   0    820   on
14   20   2400  on
18   35   2000  on
25   50   1900  on
40   50   1900  on
46   80   3000  on
60   100  2700  on
90   100  2700  on
100  50   1500  on
110  0    820   on
130  0    820   on
132  0    0     off
